/*
 * Holds the dashboard's small supporting types: screen arguments, card tap events, a tab model, a
 * callback that forwards a reimbursement answer, a feedback view model, diff-callback aliases and
 * click helpers. Taps travel as adapter positions: a Consumer reads a ViewHolder's
 * bindingAdapterPosition when the tap happens and pushes it into a ClickSubject. ExploreAdapter
 * works differently. It throttles each holder's root clicks and relays the tile's ActionCard
 * through its public clicks stream. The holder subscriptions go into the CompositeDisposable
 * passed to the adapter, so they end only when its owner clears or disposes it.
 */
package app.dashboard

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.ViewModel
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.args.ScreenArgs
import app.events.ClickSubject
import app.itembinding.ProgramActionItemBinding
import app.model.DashboardItem
import app.uiactions.FragmentActionEvent
import com.jakewharton.rxbinding4.view.clicks
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.parcelize.Parcelize
import model.ActionCard
import java.util.concurrent.TimeUnit

/** The dashboard's arguments. */
@Parcelize
data class DashboardArgs(val showBackButton: Boolean = false) : ScreenArgs

/** Taps in the program cards, by card and inner position. */
sealed class DashboardEvent {
    /**
     * cardPosition picks the outer card and innerPosition the row inside that card's
     * program-action list.
     */
    data class ProgramActionClick(val cardPosition: Int, val innerPosition: Int) : DashboardEvent()
    data class TimelineActionClick(val cardPosition: Int, val innerPosition: Int) : DashboardEvent()
    /**
     * A tap that carries a single position, with no card and inner split.
     */
    data class ActionClick(val position: Int) : DashboardEvent()
}

object DashboardUiModel {
    data class TabItem(val title: CharSequence, val isSelected: Boolean)
}

enum class DashboardCopyKey { GO }

/** The opt-in state of the reimbursement action that asks to be changed. */
data class ReimbursementRequest(val actionId: Int, val isOptedIn: Boolean)

/** The answer "yes" to the reimbursement question: the change goes to the server. */
class ReimbursementListener(private val fragment: DashboardFragment, private val request: ReimbursementRequest) : () -> Unit {
    /**
     * The view model is looked up at the moment the answer is given, not when the listener is
     * built, and the request is passed on unchanged.
     */
    override fun invoke() = fragment.activityViewModel(DashboardFragmentViewModel::class.java).value.onReimbursementAnswered(request)
}

/** The dashboard's progress, messages and errors, shown by the screen's action helper. */
class FeedbackViewModel : ViewModel() {
    /**
     * ClickSubject wraps a PublishRelay, so a subscriber gets only the events accepted after it
     * subscribes.
     */
    val feedbackClicks = ClickSubject<FragmentActionEvent>()
}

typealias ProgramSpacingDecoration = app.ui.SpacingDecoration
/**
 * The card, program-action and timeline lists all use the same generic DiffCallback, typed by
 * their item class.
 */
typealias ProgramCardDiffCallback = DiffCallback<DashboardItem>
typealias ProgramActionDiffCallback = DiffCallback<app.program.ProgramActionItem>
typealias TimelineDiffCallback = DiffCallback<model.TimelineItem>

/** Pushes the holder's position into [subject] on each tap. */
fun dashboardTabClick(subject: ClickSubject<Int>, holder: RecyclerView.ViewHolder) =
    Consumer<Unit> { subject.accept(holder.bindingAdapterPosition) }

/**
 * Behaves exactly like dashboardTabClick: each tap pushes the holder's position as read at tap
 * time.
 */
fun programActionClick(relay: ClickSubject<Int>, holder: RecyclerView.ViewHolder) = dashboardTabClick(relay, holder)

/** The explore tiles: tinted icon and title; taps give the tile's card. */
class ExploreAdapter(private val disposables: CompositeDisposable) : ListAdapter<ActionCard, ExploreAdapter.Holder>(DiffCallback()) {
    private val relay = ClickSubject<ActionCard>()
    // hide() exposes a read-only view, so outside code can observe taps but cannot push its own
    // into the relay.
    val clicks: Observable<ActionCard> = relay.hide()

    // Only inflates and binds here; the click subscription is set up once in Holder's init.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
        ProgramActionItemBinding.bind(LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_program_action, parent, false))
    )

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = getItem(position)
        val context = holder.itemView.context
        holder.binding.ivProgramAction.setImageResource(item.iconRes)
        // ColorStateList.valueOf gives every view state the same colour; ImageViewCompat applies
        // the tint through the compat path.
        ImageViewCompat.setImageTintList(holder.binding.ivProgramAction, ColorStateList.valueOf(ContextCompat.getColor(context, item.colorRes)))
        holder.binding.tvProgramActionName.text = item.action.uiLabel
        // The textSize setter goes through TextView.setTextSize(float), which reads the value as
        // sp.
        holder.binding.tvProgramActionName.textSize = item.textSize.toFloat()
    }

    // Declared inner so its click handler can reach the adapter's getItem and relay.
    inner class Holder(val binding: ProgramActionItemBinding) : RecyclerView.ViewHolder(binding.root) {
        init {
            // Subscribes once per created holder, not per bind, so a recycled holder keeps a
            // single subscription. throttleFirst passes the first tap and drops any others within
            // 500 ms: taps at 0, 200 and 600 ms emit at 0 and 600. The filter drops taps once the
            // holder no longer has an adapter position (NO_POSITION). getItem is read at tap time,
            // so the item now at that position is sent.
            disposables.add(
                binding.root.clicks().throttleFirst(500, TimeUnit.MILLISECONDS)
                    .filter { bindingAdapterPosition != RecyclerView.NO_POSITION }
                    .subscribe { relay.accept(getItem(bindingAdapterPosition)) }
            )
        }
    }
}
