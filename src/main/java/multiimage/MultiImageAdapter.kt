/*
 * Shows a list of image items, loading each URL through ImageLoader and showing a close icon only
 * on items whose showClose is set. onCreateViewHolder inflates the item layout and checks each
 * required child in turn before building the binding. Each holder throttles taps on its close icon
 * and pushes a Remove event with its adapter position into clickRelay, which callers observe
 * through clicks. Every holder's subscription goes into the CompositeDisposable passed in, so
 * disposing that container ends close-tap handling for all rows.
 */
package multiimage

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.shoptalk.eu.mobile.R
import databinding.ItemMultiImageBinding
import app.extensions.hide
import app.extensions.show
import imageloader.ImageLoader
import androidx.viewbinding.ViewBindings
import app.events.ClickObservable
import app.events.ClickSubject
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.internal.functions.Functions
import io.reactivex.rxjava3.internal.observers.LambdaObserver
import java.util.concurrent.TimeUnit

class MultiImageAdapter(
    val disposable: CompositeDisposable
) : ListAdapter<ImageItem, MultiImageAdapter.ImageViewHolder>(ImageDiffCallback()) {

    /**
     * One relay is shared by every holder this adapter creates, so a single subscriber to clicks
     * receives Remove events from all rows.
     */
    val clickRelay = ClickSubject<ImageClickEvent>()
    val clicks = ClickObservable(clickRelay)

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = getItem(position)
        with(holder.binding) {
            // Holders are recycled, so the error view is hidden on every bind whatever an earlier
            // item left behind.
            ivBrokenImageError.hide()
            ivImage.let {
                ImageLoader.loadHeroImage(
                    ImageLoader.HeroImageLoaderConfig(
                        context = it.context,
                        url = item.url,
                        imageView = it,
                    )
                )
            }
            // Both branches set visibility because a reused holder may carry the previous item's
            // close-icon state.
            if (item.showClose) {
                ivClose.show()
            } else {
                ivClose.hide()
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_multi_image, parent, false)

        // Looks up a child of the inflated item layout, null when it is missing
        fun find(id: Int): View? = ViewBindings.findChildViewById(view, id)

        // missingId follows the id being checked, so the exception names the first child not
        // found; with clImage and cvImage present but ivBrokenImageError absent, the message names
        // ivBrokenImageError.
        var missingId = R.id.clImage
        if (find(R.id.clImage) as ConstraintLayout? != null) {
            missingId = R.id.cvImage
            val cvImage = find(R.id.cvImage) as CardView?
            if (cvImage != null) {
                missingId = R.id.ivBrokenImageError
                val ivBrokenImageError = find(R.id.ivBrokenImageError) as ImageView?
                if (ivBrokenImageError != null) {
                    missingId = R.id.ivClose
                    val ivClose = find(R.id.ivClose) as ImageView?
                    if (ivClose != null) {
                        missingId = R.id.ivImage
                        val ivImage = find(R.id.ivImage) as ImageView?
                        if (ivImage != null) {
                            val binding = ItemMultiImageBinding(
                                view as ConstraintLayout,
                                cvImage,
                                ivBrokenImageError,
                                ivClose,
                                ivImage,
                            )
                            return ImageViewHolder(binding, disposable, clickRelay)
                        }
                    }
                }
            }
        }
        throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(missingId))
    }

    class ImageViewHolder(
        val binding: ItemMultiImageBinding,
        disposable: CompositeDisposable,
        val clickRelay: ClickSubject<ImageClickEvent>
    ) : RecyclerView.ViewHolder(binding.root) {

        companion object {
            const val viewType = 0
        }

        init {
            // Only the first tap in any 500 ms window passes, so a quick double tap yields one
            // Remove event.
            val throttledClicks = binding.ivClose.clicks().throttleFirst(500L, TimeUnit.MILLISECONDS)
            // Taps are dropped while the holder has no adapter position, so a Remove event never
            // carries NO_POSITION.
            val positionedClicks = throttledClicks.filter {
                bindingAdapterPosition != RecyclerView.NO_POSITION
            }.observeOn(AndroidSchedulers.mainThread())
            // bindingAdapterPosition is read when the tap arrives, not at subscribe time, so after
            // items shift the event names the row's current position.
            val removeObserver = LambdaObserver<Unit>(
                { clickRelay.accept(ImageClickEvent.Remove(bindingAdapterPosition)) },
                Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION, Functions.emptyConsumer(),
            )
            positionedClicks.subscribe(removeObserver)
            // The observer lives as long as the shared container, not the holder; each holder
            // created adds one more.
            disposable.add(removeObserver)
        }
    }
}
