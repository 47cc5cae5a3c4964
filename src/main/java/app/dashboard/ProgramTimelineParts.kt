/*
 * Loads one program's timeline and turns a tapped step into navigation. ProgramTimelineViewModel
 * fetches programs/{id}/timeline in viewModelScope and converts it into rows with TimelineBuilder.
 * It publishes Loading, Success, Error (no rows) or Retry (IOException) through a StateFlow. The
 * handlers at the end go through the fragment's ProgramTimelineViewModel. A row tap asks routeAt
 * for a Route, navigates, then emits a close event; a retry calls loadProgram again with the same
 * arguments.
 */
package app.dashboard

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.ScreenArgument
import app.copies.UiCopiesProvider
import app.inject.AppGraph
import app.navigation.Route
import com.norrovan.dashboard.data.TimelineData
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import model.ProgramStatusKind
import model.TimelineItem
import util.TimeFormatter
import java.io.IOException
import java.time.format.DateTimeFormatter

/** The program whose timeline opens, with its header. */
@Parcelize
data class ProgramTimelineArgs(val programId: Int, val name: CharSequence, val location: String?, val imageRes: Int) : ScreenArgument

object ProgramTimelineContract {
    sealed class TimelineState {
        object Loading : TimelineState()
        /**
         * routeAt indexes spots with the tapped adapter position, so the rows must be shown in
         * exactly this order.
         */
        data class Success(val spots: List<TimelineItem>) : TimelineState()
        /**
         * The request succeeded but produced no rows at all.
         */
        object Error : TimelineState()
        /**
         * Carries the IOException's message, or an empty text when it has none.
         */
        data class Retry(val message: CharSequence) : TimelineState()
    }
}

/** Timeline steps as rows: a header per titled group, then a row per step. */
object TimelineBuilder {
    /**
     * For each group, adds a header when the group has a title, then one ActionItem per step.
     * Example: a titled group with 2 steps followed by a titled group with 1 step gives Header(0),
     * 2 actions, Header(16), 1 action, so 5 rows.
     */
    fun build(
        infoIcon: Int,
        timeline: List<TimelineData>,
        copies: UiCopiesProvider,
        timeFormatter: DateTimeFormatter,
        expectedCapacity: Int,
    ): List<TimelineItem> {
        // The capacity is only a starting size. loadProgram passes the group count, and the list
        // grows past it as needed.
        val items = ArrayList<TimelineItem>(expectedCapacity)
        timeline.forEach { data ->
            data.title?.let { items += TimelineItem.HeaderItem(it, if (items.isEmpty()) 0 else 16) }
            data.items.mapTo(items) { step ->
                val kind = step.status?.id ?: ProgramStatusKind.PENDING
                TimelineItem.ActionItem(
                    kind.indicatorRes, step.role.supportedOnMobile, kind.colorRes, step.title,
                    step.time?.let { TimeFormatter.format(timeFormatter, it) },
                    if (step.id == -1) infoIcon else kind.iconRes, step.status, step.timelineAction, step.additionalMessage,
                )
            }
        }
        // Returns an empty list when no group has a title or steps; loadProgram treats that as
        // Error.
        return items
    }
}

/** One program's timeline from the server; a tapped step's action leads to its screen and closes. */
class ProgramTimelineViewModel(private val graph: AppGraph) : ViewModel() {
    private val state = MutableStateFlow<ProgramTimelineContract.TimelineState>(ProgramTimelineContract.TimelineState.Loading)
    /**
     * Has no replay, so a close emitted while nothing collects is dropped. The one-slot buffer
     * lets tryEmit succeed while a collector is still busy.
     */
    private val events = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    fun state(): Flow<ProgramTimelineContract.TimelineState> = state

    fun events(): Flow<Unit> = events

    fun loadProgram(key: ProgramTimelineArgs) {
        // Set before launching, so a retry first shows Loading again.
        state.value = ProgramTimelineContract.TimelineState.Loading
        viewModelScope.launch {
            // Only IOException becomes Retry; other exceptions are not caught here.
            state.value = try {
                val timeline = graph.api.get<List<TimelineData>>("programs/${key.programId}/timeline")
                val spots = TimelineBuilder.build(R.drawable.ic_timeline_info, timeline, graph.uiCopiesProvider, TimeFormatter.formatter, timeline.size)
                // An empty result is reported as Error rather than as an empty Success.
                if (spots.isEmpty()) ProgramTimelineContract.TimelineState.Error else ProgramTimelineContract.TimelineState.Success(spots)
            } catch (e: IOException) {
                ProgramTimelineContract.TimelineState.Retry(e.message.orEmpty())
            }
        }
    }

    /**
     * Returns null unless the state is Success, the position is inside the list, the row is an
     * ActionItem and its action, id and screen are all non-null. Example: tapping a header row
     * gives null.
     */
    fun routeAt(position: Int): Route? =
        ((state.value as? ProgramTimelineContract.TimelineState.Success)?.spots?.getOrNull(position) as? TimelineItem.ActionItem)
            ?.action?.id?.screen?.let { Route(it) }

    fun close() {
        // The Boolean result of tryEmit is ignored.
        events.tryEmit(Unit)
    }
}

private fun ProgramTimelineFragment.timelineViewModel() = viewModelLazy(ProgramTimelineViewModel::class.java).value

/**
 * Does nothing when routeAt gives null, for example on a header tap or while not in Success.
 */
fun timelineItemHandler(fragment: ProgramTimelineFragment) = Consumer<Int> { position ->
    val viewModel = fragment.timelineViewModel()
    viewModel.routeAt(position)?.let {
        // Navigates first, then emits the close event.
        fragment.activitiesRouteHandler.navigate(fragment.requireActivity(), it)
        viewModel.close()
    }
}

/**
 * Reloads with the same arguments, which puts the state back to Loading first.
 */
fun retryHandler(fragment: ProgramTimelineFragment, key: ProgramTimelineArgs): () -> Unit = { fragment.timelineViewModel().loadProgram(key) }
