/*
 * Lists accept/reject requests and turns row clicks into AcceptRejectItemEvent streams. Each
 * holder hands its click Observables to itemClicks once, when it is created. events maps each such
 * ItemClick to a pair of events that split the stream by whether the item is a colleague request
 * or, for row taps, a tabletalk, so each tap reaches exactly one event of the pair. Items are cast
 * to ParticipantItem.State throughout. DiffUtil produces change-key payloads so that holders can
 * update only what changed.
 */
package app.acceptreject

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.copies.PlatformConstantCopyProvider
import app.copies.UiCopiesProvider
import app.databinding.AcceptRejectBinding
import app.events.ClickSubject
import app.items.ParticipantItem
import com.google.android.material.textview.MaterialTextView
import com.jakewharton.rxbinding4.view.clicks
import io.reactivex.rxjava3.core.Observable

/** A row's holder; [onItemClicked] gives the item bound last. */
abstract class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Set in onBindViewHolder before bind, so a click reports the row's current item. Reading it
     * before the first bind throws.
     */
    lateinit var item: ParticipantItem

    abstract fun bind(data: ParticipantItem, payloads: List<Any>?)

    fun onItemClicked(): ParticipantItem = item
}

/** The click streams of a row, handed on once per holder. */
sealed class ItemClick(val clicks: Observable<ParticipantItem>)
class ColleagueClick(clicks: Observable<ParticipantItem>) : ItemClick(clicks)
class ParticipantClick(clicks: Observable<ParticipantItem>) : ItemClick(clicks)
class AcceptClick(clicks: Observable<ParticipantItem>) : ItemClick(clicks)
class RejectClick(clicks: Observable<ParticipantItem>) : ItemClick(clicks)

/** What the listing does with a row's clicks, each with the stream of the clicked items. */
sealed class AcceptRejectItemEvent(val clicks: Observable<ParticipantItem.State>) {
    class Accept(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class Reject(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class AcceptColleague(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class RejectColleague(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class OpenDetails(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class OpenTabletalk(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class RemoveColleague(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
    class Expand(clicks: Observable<ParticipantItem.State>) : AcceptRejectItemEvent(clicks)
}

/** A colleague's name in a row. */
class ColleagueView(context: android.content.Context) : LinearLayout(context) {
    lateinit var nameView: MaterialTextView

    fun setName(name: String) {
        nameView.text = name
    }
}

/**
 * The requests of the listing. A colleague's request turns accept and reject into the colleague
 * actions and its colleague label into removal; tapping a row of one's own opens or closes its
 * colleague section. Changes of a row go to its holder as change keys.
 */
class AcceptRejectAdapter(
    private val uiCopiesProvider: UiCopiesProvider,
    private val platformConstantCopyProvider: PlatformConstantCopyProvider,
) : ListAdapter<ParticipantItem, BaseViewHolder>(Diff) {
    private val itemClicks = ClickSubject<ItemClick>()

    /**
     * Only DataSource.Data is accepted here; any other kind fails the cast.
     */
    var dataSource: DataSource = DataSource.Data(emptyList(), null)
        set(value) {
            field = value
            submitList((value as DataSource.Data).list)
        }

    /**
     * concatMapIterable flattens each ItemClick into its events in order. Each event carries a
     * live stream of one holder's clicks, so subscribers get one stream per holder for each event
     * type.
     */
    val events: Observable<AcceptRejectItemEvent> = itemClicks.concatMapIterable { click ->
        val items = click.clicks.map { it as ParticipantItem.State }.share()
        val own = items.filter { !it.isColleagueRequest }
        val colleague = items.filter { it.isColleagueRequest }
        // For example, an accept tap on a colleague request passes only through AcceptColleague,
        // and one on an own request only through Accept.
        when (click) {
            is AcceptClick -> listOf(AcceptRejectItemEvent.Accept(own), AcceptRejectItemEvent.AcceptColleague(colleague))
            is RejectClick -> listOf(AcceptRejectItemEvent.Reject(own), AcceptRejectItemEvent.RejectColleague(colleague))
            is ParticipantClick -> listOf(
                AcceptRejectItemEvent.OpenDetails(items.filter { !it.isTabletalk }),
                AcceptRejectItemEvent.OpenTabletalk(items.filter { it.isTabletalk }),
            )
            is ColleagueClick -> listOf(AcceptRejectItemEvent.Expand(own), AcceptRejectItemEvent.RemoveColleague(colleague))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val binding = AcceptRejectBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return AcceptRejectParticipantViewHolder(binding, itemClicks, uiCopiesProvider, platformConstantCopyProvider).also { holder ->
            itemClicks.accept(ColleagueClick(holder.itemView.clicks().map { holder.onItemClicked() }))
        }
    }

    /**
     * An empty payload list stands for a full bind.
     */
    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) = onBindViewHolder(holder, position, mutableListOf())

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int, payloads: MutableList<Any>) {
        // Set before bind so that onItemClicked already sees the new item while bind runs.
        holder.item = getItem(position)
        holder.bind(getItem(position), payloads)
    }

    private object Diff : DiffUtil.ItemCallback<ParticipantItem>() {
        override fun areItemsTheSame(oldItem: ParticipantItem, newItem: ParticipantItem) =
            (oldItem as ParticipantItem.State).id == (newItem as ParticipantItem.State).id

        override fun areContentsTheSame(oldItem: ParticipantItem, newItem: ParticipantItem) = oldItem == newItem

        /** The change keys of the row, or null (a full bind) when what changed has no key. */
        override fun getChangePayload(oldItem: ParticipantItem, newItem: ParticipantItem): Any? {
            val old = oldItem as ParticipantItem.State
            val new = newItem as ParticipantItem.State
            val keys = mutableListOf<String>()
            if (old.isAccepted != new.isAccepted) keys += "AcceptedChanged"
            if (old.isRejected != new.isRejected) keys += "RejectedChanged"
            if (old.isConfirmed != new.isConfirmed) keys += "ConfirmedChanged"
            // Time and time zone share one key.
            if (old.program.time != new.program.time || old.program.timeZone != new.program.timeZone) keys += "TimeZoneChanged"
            if (old.isNewMeetingFromDropout != new.isNewMeetingFromDropout) keys += "NewMeetingFromDropoutChanged"
            if (old.shouldShowManageColleague != new.shouldShowManageColleague) keys += "ShouldShowManageColleagueChanged"
            if (old.isNoColleagueAvailable != new.isNoColleagueAvailable) keys += "colleaguesAvailableChanged"
            // ColleaguesChanged is also added when the manage flag changes, next to that flag's
            // own key.
            if (old.program.colleagues != new.program.colleagues || old.shouldShowManageColleague != new.shouldShowManageColleague) {
                keys += "ColleaguesChanged"
            }
            // covered is the new item with the fields the keys watch, and the program status, put
            // back to their old values. If it then equals old, the difference lies only in those
            // fields and the keys are returned. For example, a change only to isAccepted gives the
            // single key AcceptedChanged, while a name change as well makes this return null for a
            // full bind.
            val covered = new.copy(program = new.program.copy(status = old.program.status, time = old.program.time,
                timeZone = old.program.timeZone, newFromDropout = old.program.newFromDropout, colleagues = old.program.colleagues),
                shouldShowManageColleague = old.shouldShowManageColleague, isNoColleagueAvailable = old.isNoColleagueAvailable)
            return keys.takeIf { covered == old }
        }
    }
}
