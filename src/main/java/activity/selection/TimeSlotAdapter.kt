/*
 * Shows a list of time slots grouped under date headers and reports taps on slots as TimeSlotClick
 * events. getItemViewType takes each item's viewType(), onCreateViewHolder picks a header or slot
 * holder from it, and onBindViewHolder hands the item to that holder's bind. Only slot holders
 * subscribe to clicks. They do so once at creation, feeding adapter positions into the shared
 * relay that callers observe through clickObservable, while the caller's CompositeDisposable holds
 * the subscriptions.
 */
package activity.selection

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.jakewharton.rxbinding4.view.clicks
import databinding.TimeSlotHeaderBinding
import databinding.TimeSlotItemBinding
import diff.DiffCallback
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.disposables.CompositeDisposable
import model.TimeSlotItem
import app.events.ClickSubject
import java.util.concurrent.TimeUnit

class TimeSlotAdapter(private val disposable: CompositeDisposable) :
    ListAdapter<TimeSlotItem, TimeSlotAdapter.TimeSlotViewHolder>(DiffCallback()) {

    private val clickRelay = ClickSubject<TimeSlotClick>()

    val clickObservable = clickRelay.hide()

    /**
     * The value returned here comes back as viewType in onCreateViewHolder, so it must be one of
     * the codes handled there.
     */
    override fun getItemViewType(position: Int): Int = getItem(position).viewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TimeSlotViewHolder {
        return when (viewType) {
            // Date header row
            101 -> {
                val binding = TimeSlotHeaderBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                HeaderViewHolder(binding)
            }
            // Selectable time slot row
            102 -> {
                val binding = TimeSlotItemBinding.inflate(LayoutInflater.from(parent.context), parent, false)
                TimeSlotItemViewHolder(binding, clickRelay, disposable)
            }
            else -> {
                // Any other view type code fails as soon as the row is created, rather than
                // binding the item to the wrong layout.
                throw IllegalArgumentException("not supported")
            }
        }
    }

    override fun onBindViewHolder(holder: TimeSlotViewHolder, position: Int) {
        // Dispatches through the abstract bind, so each holder type fills its own layout.
        holder.bind(getItem(position))
    }

    class HeaderViewHolder(
        val binding: TimeSlotHeaderBinding
    ) : TimeSlotViewHolder(binding.root) {
        override fun bind(item: TimeSlotItem) {
            // An item of the other subtype is ignored, which leaves the row unchanged.
            if (item !is TimeSlotItem.Header) return
            binding.tvDate.text = item.text
        }
    }

    class TimeSlotItemViewHolder(
        val binding: TimeSlotItemBinding,
        private val clickRelay: ClickSubject<TimeSlotClick>,
        disposable: CompositeDisposable
    ) : TimeSlotViewHolder(binding.root) {

        /**
         * Mapping to adapterPosition before the filter reads the position once, so the value that
         * is checked is the same one that is sent. Clicks within 500 ms of the last emitted one
         * are dropped.
         */
        init {
            // Prevent multiple rapid on click calls - make sure this regardless of position in list (it wont index out of bounds)
            binding.root.clicks()
                .throttleFirst(500, TimeUnit.MILLISECONDS)
                .map { adapterPosition }
                .filter({
                     it != RecyclerView.NO_POSITION
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    clickRelay.accept(TimeSlotClick.Slot(it))
                }
                .let { disposable.add(it) }
        }

        override fun bind(item: TimeSlotItem) {
            if (item !is TimeSlotItem.Slot) return

            binding.tvValue.text = item.text

            // The checkbox is set from the item's selected flag on every bind, so a recycled row
            // never keeps an old check state.
            binding.cbSelectedCheckBox.isChecked = item.selected
        }

        companion object {
            const val DEFAULT_ID = 0
        }
    }

    /**
     * Common base that lets the adapter bind headers and slots through one call.
     */
    abstract class TimeSlotViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        abstract fun bind(item: TimeSlotItem)
    }
}
