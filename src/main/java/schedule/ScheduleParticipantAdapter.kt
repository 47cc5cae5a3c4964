/*
 * Lists a schedule entry's participants followed by one add row, and turns taps on them into
 * ParticipantEvents. The add row is a TextView built in code, while participant rows inflate a
 * layout. Each holder subscribes to its clicks once, at creation, and adds the subscription to the
 * CompositeDisposable the owner supplies, so clearing that container stops them all. Every event
 * goes out through the ClickSubject exposed as events.
 */
package schedule

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.copies.UiCopiesProvider
import app.events.ClickSubject
import app.extensions.setVisibleOrGone
import app.schedule.ScheduleParticipant
import app.strings.StringKey
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import scheduledata.ScheduleCopyKey

/** A row of the details' participant list. */
sealed class ParticipantItem {
    /** A participant; [canMarkNoShow] once the meeting has started and they are not marked yet. */
    data class Row(val participant: ScheduleParticipant, val canMarkNoShow: Boolean) : ParticipantItem()
    data object Add : ParticipantItem()
}

sealed class ParticipantEvent {
    data class ProfileClicked(val participant: ScheduleParticipant) : ParticipantEvent()
    data class EmailClicked(val participantId: Long, val participantName: String) : ParticipantEvent()
    data class RemindClicked(val participantId: Long, val participantName: String) : ParticipantEvent()
    data object AddParticipantClicked : ParticipantEvent()
    data class LinkClicked(val url: String) : ParticipantEvent()
    data class NoShowClicked(val participantId: Long, val participantName: String) : ParticipantEvent()
}

/** The participants of a schedule entry with their actions, then a row to add one; taps go to [events]. */
class ScheduleParticipantAdapter(private val copies: UiCopiesProvider, private val disposable: CompositeDisposable) :
    ListAdapter<ParticipantItem, RecyclerView.ViewHolder>(DiffCallback()) {
    private val clicks = ClickSubject<ParticipantEvent>()
    val events: Observable<ParticipantEvent> = clicks

    /**
     * Add is type 1 and every Row is type 0; onCreateViewHolder branches on these same numbers.
     */
    override fun getItemViewType(position: Int) = if (getItem(position) is ParticipantItem.Add) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val add = TextView(parent.context).apply {
                setPadding(24, 24, 24, 24)
                text = copies.getCopy(ScheduleCopyKey.ADD_PARTICIPANT)
            }
            // This subscription needs no position lookup because the add row always sends the same
            // event.
            disposable.add(add.clicks().subscribe { clicks.accept(ParticipantEvent.AddParticipantClicked) })
            return object : RecyclerView.ViewHolder(add) {}
        }
        return RowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_schedule_participant, parent, false))
    }

    /**
     * Only RowHolder is bound, since the add row's text is set when it is created. The cast to Row
     * holds because type 0 is given only to items that are not Add.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as? RowHolder)?.bind(getItem(position) as ParticipantItem.Row)
    }

    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.tvParticipantName)
        private val company: TextView = view.findViewById(R.id.tvParticipantCompany)
        private val link: TextView = view.findViewById(R.id.tvParticipantLink)
        private val noShow: TextView = view.findViewById(R.id.tvParticipantNoShow)
        private val email: View = view.findViewById(R.id.ivEmail)

        /**
         * Listeners are attached here, once per holder, rather than in bind, so a recycled holder
         * does not collect extra subscriptions. Each tap reads whatever participant sits at the
         * holder's position at that moment.
         */
        init {
            on(view) { ParticipantEvent.ProfileClicked(it) }
            on(email) { ParticipantEvent.EmailClicked(it.id, it.name) }
            on(view.findViewById(R.id.ivRemind)) { ParticipantEvent.RemindClicked(it.id, it.name) }
            // A null link sends an empty url, but bind hides the link view in that case.
            on(link) { ParticipantEvent.LinkClicked(it.link.orEmpty()) }
            on(noShow) { ParticipantEvent.NoShowClicked(it.id, it.name) }
        }

        private fun on(view: View, event: (ScheduleParticipant) -> ParticipantEvent) {
            // A holder whose item has been removed or not yet laid out reports NO_POSITION; the
            // filter drops such taps before getItem could be called with -1.
            disposable.add(view.clicks().filter { bindingAdapterPosition != RecyclerView.NO_POSITION }.subscribe {
                (getItem(bindingAdapterPosition) as? ParticipantItem.Row)?.let { clicks.accept(event(it.participant)) }
            })
        }

        fun bind(row: ParticipantItem.Row) {
            val participant = row.participant
            name.text = participant.name
            // When both fields are present the text reads "position, company". When one is null,
            // only the other appears, with no comma. When both are null the text is empty.
            company.text = listOfNotNull(participant.position, participant.company).joinToString(", ")
            link.text = participant.link
            link.setVisibleOrGone(participant.link != null)
            email.setVisibleOrGone(participant.email != null)
            noShow.text = copies.getCopy(if (participant.noShow) StringKey.MARKED_AS_NO_SHOW else ScheduleCopyKey.MARK_NO_SHOW)
            noShow.isEnabled = row.canMarkNoShow
            // The view shows when the participant is already marked or can be marked. A marked
            // participant gets canMarkNoShow false from the view model, so the view shows the
            // marked text but is disabled.
            noShow.setVisibleOrGone(participant.noShow || row.canMarkNoShow)
        }
    }
}
