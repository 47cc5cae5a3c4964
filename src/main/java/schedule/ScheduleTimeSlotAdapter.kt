/*
 * Shows the time slots an entry can move to as padded TextViews, with the selected slot in bold,
 * and sends a SlotClicked event for the slot tapped. Each holder subscribes to its clicks once,
 * when it is created, into the caller's CompositeDisposable. It looks up the slot at its current
 * position on every tap, so a recycled holder reports its new slot.
 */
package schedule

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.events.ClickSubject
import app.schedule.TimeSlot
import com.jakewharton.rxbinding4.view.clicks
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import timeslot.TimeSlotEvent

/** The time slots an entry can move to (the current one in bold, taken ones disabled); taps go to [clickEvents]. */
class ScheduleTimeSlotAdapter(private val disposable: CompositeDisposable) :
    ListAdapter<TimeSlot, RecyclerView.ViewHolder>(DiffCallback()) {
    private val clicks = ClickSubject<TimeSlotEvent>()
    val clickEvents: Observable<TimeSlotEvent> = clicks

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(24, 20, 24, 20) }) {}
        // Taps on holders without a position are dropped before getItem would be called with -1.
        disposable.add(holder.itemView.clicks().filter { holder.bindingAdapterPosition != RecyclerView.NO_POSITION }
            .subscribe { clicks.accept(TimeSlotEvent.SlotClicked(getItem(holder.bindingAdapterPosition))) })
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val slot = getItem(position)
        (holder.itemView as TextView).apply {
            text = slot.label
            setTypeface(null, if (slot.selected) Typeface.BOLD else Typeface.NORMAL)
            // Disabled views do not fire click listeners, so only slots that are free and not
            // selected reach clickEvents.
            isEnabled = !slot.taken && !slot.selected
        }
    }
}
