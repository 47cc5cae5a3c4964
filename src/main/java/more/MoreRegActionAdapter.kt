/*
 * A RecyclerView list adapter that renders MoreRegAction rows and turns taps into
 * MoreRegActionEvent values. Each ActionViewHolder subscribes to its row clicks and info-icon
 * clicks once, when it is created, adds those subscriptions to the caller's CompositeDisposable
 * and pushes events into the adapter's shared relay, which consumers read through clicks. Binding
 * only writes the item's icon, title, colors and two optional views.
 */
package more

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.view.clicks
import com.jakewharton.rxrelay3.PublishRelay
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import databinding.ItemMoreRegActionBinding
import imageloader.ImageLoader
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import java.util.concurrent.TimeUnit
import app.extensions.hide
import app.extensions.show

/**
 * The CompositeDisposable belongs to the caller; holder subscriptions last until it is cleared or
 * disposed, not until a holder is recycled.
 */
class MoreRegActionAdapter constructor(private val disposable: CompositeDisposable)
    : ListAdapter<MoreRegAction, RecyclerView.ViewHolder>(DiffCallback<MoreRegAction>()){
    class ActionViewHolder(
        val binding: ItemMoreRegActionBinding,
        disposable: CompositeDisposable,
        val clickRelay: PublishRelay<MoreRegActionEvent>
    ) : RecyclerView.ViewHolder(binding.root) {
        companion object {
            /**
             * This is the only view type, and onBindViewHolder casts every holder to
             * ActionViewHolder without checking.
             */
            const val VIEW_TYPE = 0
        }

        /**
         * Subscriptions are made once per holder, not on each bind, so recycling a row adds no
         * listeners. bindingAdapterPosition is read when the click fires.
         */
        init {
            // Clicks are ignored while the holder has no adapter position
            val itemObserver = Consumer<Unit> {
                // Events carry the adapter position, not the item, so a subscriber must look the
                // item up in the adapter's current list.
                clickRelay.accept(MoreRegActionEvent.Click(bindingAdapterPosition))
            }
            // throttleFirst passes the first tap and drops any further taps for 500 ms: taps at 0,
            // 300 and 600 ms emit at 0 and 600 only.
            disposable.add(
                binding.root.clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(itemObserver)
            )
            val infoObserver = Consumer<Unit> {
                clickRelay.accept(MoreRegActionEvent.Info(bindingAdapterPosition))
            }
            // The info icon has its own throttle window, so a row tap and an info tap made close
            // together both emit.
            disposable.add(
                binding.ivInfo.clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(infoObserver)
            )
        }
    }

    private val clickRelay = PublishRelay.create<MoreRegActionEvent>()
    /**
     * A read-only view of the relay, so subscribers cannot push events themselves.
     */
    val clicks: Observable<MoreRegActionEvent> = clickRelay.hide()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Passing false inflates without attaching, leaving the RecyclerView to add the row
        // itself.
        val binding = ItemMoreRegActionBinding.bind(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_more_reg_action, parent, false)
        )

        return ActionViewHolder(binding, disposable, clickRelay)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ActionViewHolder
        val action = getItem(position)
        val callback = ActionImageCallback(viewHolder, action)

        ImageLoader.loadImage(
            ImageLoader.ImageLoaderConfig(context  = viewHolder.itemView.context, imageView = viewHolder.binding.ivAction, imageResId =  action.icon),
            callback
        )

        viewHolder.binding.tvAction.text = action.title
        // titleColor and backgroundColor are color resource ids, resolved against the row's
        // context.
        viewHolder.binding.tvAction.setTextColor(
            ContextCompat.getColor(
                viewHolder.itemView.context,
                action.titleColor
            )
        )
        viewHolder.binding.root.setBackgroundColor(
            ContextCompat.getColor(
                viewHolder.itemView.context,
                action.backgroundColor
            )
        )

        // Both branches set visibility because a recycled holder keeps whatever the previous item
        // left visible.
        if (!action.isSupported) {
            viewHolder.binding.tvActionNotSupported.text = action.notSupportedText
            viewHolder.binding.tvActionNotSupported.show()
        } else viewHolder.binding.tvActionNotSupported.hide()

        if (action.showInfo)
            viewHolder.binding.ivInfo
                .show()
        else viewHolder.binding.ivInfo.hide()
    }
}
