/*
 * Lists events by name and optional program timeline, and exposes item clicks as positions. Each
 * created holder pushes its own throttled click stream into positionRelay; positionStream hands
 * those inner streams out unmerged, so a subscriber must subscribe to each one, as the events
 * fragment does.
 */
package events

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.events.ClickSubject
import app.extensions.hide
import app.extensions.show
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.databinding.ItemEventBinding
import io.reactivex.rxjava3.core.Observable
import java.util.concurrent.TimeUnit

class EventListAdapter :
    ListAdapter<EventItem, EventListAdapter.EventViewHolder>(EventDiffCallback()) {
    val positionRelay = ClickSubject<Observable<Int>>()
    /**
     * Each emitted value is one holder's click stream, not a position.
     */
    val positionStream = positionRelay.hide()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EventViewHolder {
        val binding = ItemEventBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return EventViewHolder(binding)
    }

    override fun onBindViewHolder(holder: EventViewHolder, position: Int) {
        val item = getItem(position)

        holder.nameView.text = item.name
        val programTimeline = item.programTimeline
        // Items without a programTimeline hide both, so a recycled holder shows none.
        if (programTimeline != null) {
            holder.timelineView.text = programTimeline
            holder.timelineView.show()
            holder.dateIcon.show()
        } else {
            holder.timelineView.hide()
            holder.dateIcon.hide()
        }
    }

    inner class EventViewHolder(binding: ItemEventBinding) :
        RecyclerView.ViewHolder(binding.root) {
        val nameView = binding.tvEventName
        val timelineView = binding.tvProgramTimeline
        val dateIcon = binding.ivDateIcon

        /**
         * Runs once per created holder, so the relay gets one stream per holder rather than one
         * per bind.
         */
        init {
            // Positions are read at click time and NO_POSITION clicks, such as those during
            // removal, are dropped; taps within 500 ms of a passed tap are ignored.
            positionRelay.accept(
                itemView.clicks()
                    .throttleFirst(500L, TimeUnit.MILLISECONDS)
                    .map { bindingAdapterPosition }
                    .filter { it != RecyclerView.NO_POSITION }
            )
        }
    }
}
