/*
 * Binds ActivityItem rows into a RecyclerView list and turns taps on them into ActivityClick
 * events. The ListAdapter diffs submitted lists with DiffCallback. onCreateViewHolder builds each
 * holder with the adapter's shared CompositeDisposable and click relay, and onBindViewHolder fills
 * the views for the item at a position. Each holder subscribes to its clicks once, when it is
 * created, and pushes position-tagged events into the relay, which callers observe through
 * clickObservable. Those subscriptions stay alive until the caller clears or disposes the
 * CompositeDisposable it passed in.
 */
package activity.selection

import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import app.copies.UiCopiesProvider
import databinding.ActivityItemBinding
import diff.DiffCallback
import app.extensions.hide
import app.extensions.show
import imageloader.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import model.ActivityItem
import app.events.ClickSubject
import app.dimens.DimensionUtil
import java.util.concurrent.TimeUnit

class ActivitySelectionAdapter(
    private val uiCopiesProvider: UiCopiesProvider,
    private val disposable: CompositeDisposable,
) : ListAdapter<ActivityItem, ActivitySelectionAdapter.ActivityViewHolder>(DiffCallback()) {

    /**
     * One relay is shared by every holder this adapter creates, so all rows feed a single stream
     * of clicks.
     */
    private val clickRelay = ClickSubject<ActivityClick>()

    /**
     * Callers subscribe here to receive each row's ActivityClick, which carries the adapter
     * position at the time of the click.
     */
    val clickObservable = clickRelay.hide()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val binding = ActivityItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        // Holders get the relay and disposable at creation rather than on each bind, so a holder
        // subscribes once however often it is rebound.
        return ActivityViewHolder(binding, uiCopiesProvider, disposable, clickRelay)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val item = getItem(position)
        holder.binding.run {
            tvActivityName.text = item.name

            // Holders are recycled, so each optional field sets its visibility in both branches;
            // without the hide branch, a previous item's text would stay visible. Null and empty
            // strings both count as absent.
            if (item.description.isNullOrEmpty().not()) {
                tvActivityDescription.show()
                tvActivityDescription.text = item.description
            } else {
                tvActivityDescription.hide()
            }

            val hasLocation = item.location.isNullOrEmpty().not()
            if (hasLocation) {
                tvLocation.text = item.location
                ivLocationImage.show()
                tvLocation.show()
            } else {
                ivLocationImage.hide()
                tvLocation.hide()
            }

            val hasSponsor = item.sponsor.isNullOrEmpty().not()
            if (hasSponsor) {
                tvSponsoredText.text = item.sponsor
                ivSponsoredImage.show()
                tvSponsoredText.show()
            } else {
                ivSponsoredImage.hide()
                tvSponsoredText.hide()
            }

            // The vertical divider is shown and hidden together with the plus count, so it appears
            // only when a count sits next to it.
            val hasPlusCount = item.plusCount.isNullOrEmpty().not()
            if (hasPlusCount) {
                vVerticalDivider.show()
                tvPlusCount.show()
                tvPlusCount.text = item.plusCount
            } else {
                vVerticalDivider.hide()
                tvPlusCount.hide()
            }

            tvDate.text = item.date
            tvTime.text = item.time

            ImageLoader.loadHeroImage(
                ImageLoader.HeroImageLoaderConfig(
                    context = holder.itemView.context,
                    url = item.imageUrl,
                    imageView = ivActivityImage,
                )
            )

            mbInterested.run {
                text = item.buttonText

                // Both branches set the stroke width, background tint, icon and text colour, so a
                // recycled button does not keep the other state's look.
                if (item.interested) {
                    strokeWidth = 0
                    setTextColor(Color.WHITE)
                    iconTint = ColorStateList.valueOf(Color.WHITE)
                    icon = AppCompatResources.getDrawable(
                        holder.itemView.context,
                        R.drawable.ic_thumbs_up
                    )
                    backgroundTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(holder.itemView.context, R.color.green_270)
                        )
                } else {
                    // The 0.8 dp stroke is converted to pixels and truncated by toInt, so a result
                    // of 1.6 px becomes a 1 px stroke.
                    strokeWidth = DimensionUtil.dpToPx(0.8f).toInt()
                    strokeColor =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(holder.itemView.context, R.color.blue_680)
                        )

                    icon = null
                    setTextColor(Color.BLACK)
                    backgroundTintList =
                        ColorStateList.valueOf(
                            ContextCompat.getColor(holder.itemView.context, R.color.blue_980)
                        )
                }
            }
        }
    }

    /**
     * Holds the row binding and wires up its click streams once in init; the binding is public so
     * onBindViewHolder can fill it.
     */
    class ActivityViewHolder(
        val binding: ActivityItemBinding,
        val uiCopiesProvider: UiCopiesProvider,
        disposable: CompositeDisposable,
        private val relay: ClickSubject<ActivityClick>,
    ) : RecyclerView.ViewHolder(binding.root) {

        /**
         * Each click stream drops clicks that arrive within 500 ms of the last emitted one, so
         * taps at 0, 200 and 600 ms yield events at 0 and 600. The filter drops clicks while the
         * holder has no adapter position, such as during removal.
         */
        init {
            // Prevent multiple rapid on click calls - make sure this regardless of position in list (it wont index out of bounds)
            binding.root.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter { adapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // A tap anywhere on the row emits the same Interested event as the button
                    // does.
                    relay.accept(ActivityClick.Interested(adapterPosition))
                }
                .let { disposable.add(it) }

            // The button's click stream is throttled separately from the row's, so the two 500 ms
            // windows run independently.
            binding.mbInterested.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                .filter { adapterPosition != RecyclerView.NO_POSITION }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    relay.accept(ActivityClick.Interested(adapterPosition))
                }
                .let { disposable.add(it) }
        }

        companion object {
            const val DEFAULT_ID = 0
        }
    }
}
