/*
 * Shows agenda days as a list where each row renders three text fields and marks the selected day
 * with a bottom selector. Each view holder, when created, pushes its own throttled stream of click
 * positions into the adapter's relay, and positionStream merges all those streams into one stream
 * of adapter positions. Selection lives in the submitted items, so changing the selected day means
 * submitting new items.
 */
package agenda

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.events.ClickSubject
import app.util.DialogUtils
import app.extensions.hide
import app.extensions.show
import spannable.SpannableTextBuilder
import spannable.SpannableBuilder
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import com.shoptalk.eu.mobile.databinding.ItemEventAgendaDayBinding
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

class AgendaDayAdapter :
    ListAdapter<AgendaDayItem, AgendaDayAdapter.AgendaDayViewHolder>(AgendaDayDiffCallback()) {
    /**
     * Receives one inner click stream per created holder; recycled holders add none, so the count
     * follows holders created, not items bound.
     */
    val positionRelay = ClickSubject<Observable<Int>>()
    /**
     * merge subscribes to every inner stream the relay emits and forwards their positions into one
     * flat stream of Int.
     */
    val positionStream: Observable<Int> = Observable.merge(positionRelay)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgendaDayViewHolder {
        val binding = ItemEventAgendaDayBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AgendaDayViewHolder(binding)
    }

    override fun onBindViewHolder(holder: AgendaDayViewHolder, position: Int) {
        val item = getItem(position)

        with(holder.itemView) {
            val textStyle = SpannableTextBuilder()
            // One style object serves all three texts, so they always share the selected or
            // unselected color.
            if (item.isSelected) {
                textStyle.setForegroundColor(DialogUtils.resolveColor(context, R.attr.primaryDarkBg))
            } else {
                textStyle.setForegroundColor(ContextCompat.getColor(context, R.color.grey_66))
            }
            holder.dateView.text = SpannableBuilder().apply { appendStyled(textStyle, item.dateText) }.build()
            holder.dayView.text = SpannableBuilder().apply { appendStyled(textStyle, item.dayText) }.build()
            holder.monthView.text = SpannableBuilder().apply { appendStyled(textStyle, item.monthText) }.build()
            // The selector is hidden explicitly on unselected items so a recycled holder does not
            // keep the mark of an earlier selected day.
            if (item.isSelected)
                holder.selectorView.show()
            else
                holder.selectorView.hide()
        }
    }

    inner class AgendaDayViewHolder(binding: ItemEventAgendaDayBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val dateView = binding.tvAgendaDate
        val dayView = binding.tvAgendaDay
        val monthView = binding.tvMonth
        val selectorView = binding.vBottomSelector

        init {
            // Taps within 500 ms of a passed tap are dropped, so taps at 0, 200 and 700 ms give
            // two emissions. The position is read at click time, not bind time, so it follows the
            // item after moves, and clicks with no position, such as during removal, are skipped.
            positionRelay.accept(
                binding.root
                    .clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                    .map { bindingAdapterPosition }
            )
        }
    }
}
