/*
 * Loads a program's activities, turns each into a card item whose button label depends on the
 * activity's state, and publishes Loading, Content or Message on a replaying state flow that the
 * renderer draws. Card taps go through the items view model, which turns each click into an event
 * using the same order of checks as the button label. The view model's handlers turn those events
 * into one-shot flows: routes, messages, colleague lists, check-in prompts and prohibitions. The
 * actions collector opens the routes and message dialogs on the fragment. Every change reported by
 * the repository triggers a reload.
 */
package app.activitylist

import activity.selection.Activity
import activity.selection.ActivityClick
import activity.selection.ActivityRepository
import activity.selection.ActivitySelectionAdapter
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.databinding.ActivityListBinding
import app.extensions.setVisibleOrGone
import app.extensions.showMessageDialog
import app.inject.AppGraph
import app.navigation.ActivityListArgs
import app.navigation.Route
import app.navigation.Screen
import app.ui.BaseFragment
import app.ui.Colleague
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import model.ActivityItem
import navigation.ActivityRef
import navigation.ActivitySelection
import navigation.TimeSlotSelectArgs
import java.io.IOException

/**
 * Which card tap happened; each case carries the tapped item.
 */
sealed class ActivityListEvent {
    data class Item(val item: ActivityItem) : ActivityListEvent()
    data class Note(val item: ActivityItem) : ActivityListEvent()
    data class Action(val item: ActivityItem) : ActivityListEvent()
    data class Close(val item: ActivityItem) : ActivityListEvent()
    data class Refresh(val item: ActivityItem) : ActivityListEvent()
}

/**
 * Loading is emitted once, at construction; later refreshes replace the shown state with Content
 * or Message without going back to Loading.
 */
sealed class ActivityListState {
    object Loading : ActivityListState()
    data class Content(val items: List<ActivityItem>) : ActivityListState()
    data class Message(val text: String) : ActivityListState()
}

/**
 * One-shot effects for the fragment: open a route or show a message dialog.
 */
sealed class ActivityListAction {
    data class Open(val route: Route) : ActivityListAction()
    data class Message(val text: String) : ActivityListAction()
}

/** The cards; a tap means by the activity's state: closed (elapsed), note (checked in: who joins), action (check in), item (time slots). */
class ActivityListItemsViewModel(uiCopiesProvider: UiCopiesProvider, disposables: CompositeDisposable) {
    val adapter = ActivitySelectionAdapter(uiCopiesProvider, disposables)
    /**
     * The click's position indexes the adapter's list as it stands at tap time, and every click
     * must be ActivityClick.Interested or the cast fails. The checks run in the same order as the
     * button label, so elapsed wins: an elapsed activity with checkIn "DONE" gives Close, not
     * Note.
     */
    val events: Observable<ActivityListEvent> = adapter.clickObservable.map { click ->
        val item = adapter.currentList[(click as ActivityClick.Interested).position]
        when {
            item.activity.elapsed -> ActivityListEvent.Close(item)
            item.activity.checkIn == "DONE" -> ActivityListEvent.Note(item)
            item.activity.checkIn != null -> ActivityListEvent.Action(item)
            else -> ActivityListEvent.Item(item)
        }
    }
}

class ActivityListViewModelFactory(private val graph: AppGraph) {
    /**
     * The args' activityId becomes the view model's programId.
     */
    fun create(args: ActivityListArgs) = ActivityListViewModel(graph, args.activityId)
}

/** A program's activities from the server; reloads when a selection changes. */
class ActivityListViewModel(graph: AppGraph, private var programId: Long) : ViewModel() {
    private val repository = graph.service(ActivityRepository::class.java) as ActivityRepository
    private val copies = graph.uiCopiesProvider
    private var note: String? = null
    /**
     * replay = 1 gives a collector that attaches late, such as a recreated view, the latest state
     * at once.
     */
    private val state = MutableSharedFlow<ActivityListState>(replay = 1)
    /**
     * These flows have no replay and room for one buffered value, so tryEmit does not suspend; a
     * value emitted while nothing collects is lost.
     */
    private val colleagues = events<List<Colleague>>()
    private val checkIn = events<Unit>()
    private val prohibited = events<Unit>()
    private val actions = events<ActivityListAction>()

    init {
        // tryEmit cannot fail here, because the replay slot takes the value even with no
        // collectors.
        state.tryEmit(ActivityListState.Loading)
        // Runs for the view model's lifetime, reloading on every repository change.
        viewModelScope.launch { repository.changes.collect { refresh() } }
    }

    fun state(): Flow<ActivityListState> = state
    fun colleagues(): Flow<List<Colleague>> = colleagues
    fun checkIn(): Flow<Unit> = checkIn
    fun prohibited(): Flow<Unit> = prohibited
    fun actions(): Flow<ActivityListAction> = actions

    fun setActivityId(id: Long) {
        programId = id
        refresh()
    }

    /**
     * Caches the page's note for onRefreshNote, and shows a "check back later" message for an
     * empty page. Only IOException is caught. Overlapping refreshes each emit, so whichever
     * finishes last sets the state.
     */
    fun refresh() {
        viewModelScope.launch {
            state.emit(try {
                val page = repository.page(programId)
                note = page.note
                if (page.activities.isEmpty()) ActivityListState.Message(copies.getCopy(UiCopyKey.PLEASE_CHECK_BACK_LATER))
                else ActivityListState.Content(page.activities.map(::item))
            } catch (e: IOException) {
                // A failure with no message shows an empty text.
                ActivityListState.Message(e.message.orEmpty())
            })
        }
    }

    fun onRefresh(item: ActivityItem) = refresh()

    /**
     * Does nothing until a loaded page has a note.
     */
    fun onRefreshNote() = note?.let { actions.tryEmit(ActivityListAction.Message(it)) }

    fun onActivityClick(item: ActivityItem) = actions.tryEmit(
        ActivityListAction.Open(Route(Screen.ACTIVITY_TIME_SLOTS, TimeSlotSelectArgs(ActivitySelection(ActivityRef(item.activity.id, item.name))))),
    )

    fun onNoteClick(item: ActivityItem) = colleagues.tryEmit(item.activity.colleagues)

    fun onCloseClick(item: ActivityItem) = prohibited.tryEmit(Unit)

    /**
     * "NOT_STARTED" only signals the fragment. Any other non-done state asks the repository to
     * check in, and a success emits nothing here.
     */
    fun onActionClick(item: ActivityItem) {
        if (item.activity.checkIn == "NOT_STARTED") checkIn.tryEmit(Unit)
        else viewModelScope.launch {
            try {
                repository.checkIn(item.activity.id)
            } catch (e: IOException) {
                // emit, not tryEmit: this runs in a coroutine, so it may wait for buffer room.
                actions.emit(ActivityListAction.Message(e.message.orEmpty()))
            }
        }
    }

    private fun <T> events() = MutableSharedFlow<T>(extraBufferCapacity = 1)

    /**
     * Uses the selected slot if its id is found, otherwise the first slot; with no slots, date and
     * time are empty. The button copy key follows the same order of checks as the click events.
     */
    private fun item(activity: Activity): ActivityItem {
        val interested = activity.selectedSlotId != null
        val slot = activity.timeSlots.firstOrNull { it.id == activity.selectedSlotId } ?: activity.timeSlots.firstOrNull()
        val button = when {
            activity.elapsed -> "ELAPSED"
            activity.checkIn == "DONE" -> "CHECKED_IN"
            activity.checkIn != null -> "CHECK_IN"
            interested -> "INTERESTED"
            else -> "SHOW_INTEREST"
        }
        // The extra-slot badge appears only when no slot is selected and there is more than one: 4
        // slots give "+3", 1 slot gives null.
        return ActivityItem(
            activity, activity.name, activity.description, activity.location, activity.sponsoredBy,
            if (!interested && activity.timeSlots.size > 1) "+${activity.timeSlots.size - 1}" else null,
            slot?.date.orEmpty(), slot?.time.orEmpty(), activity.bannerImage?.url, copies.getCopy(button), interested,
        )
    }
}

/**
 * Each state shows exactly one of the three views and stops the pull-to-refresh indicator, Loading
 * included.
 */
class ActivityListRenderer(private val binding: ActivityListBinding) : FlowCollector<ActivityListState> {
    override suspend fun emit(value: ActivityListState) = with(binding) {
        pActivityList.setVisibleOrGone(value is ActivityListState.Loading)
        srlActivitiesAction.isRefreshing = false
        rvActivityList.setVisibleOrGone(value is ActivityListState.Content)
        rlActivityListCurrentStateContainer.setVisibleOrGone(value is ActivityListState.Message)
        // The list's adapter must be an ActivitySelectionAdapter, or the cast fails.
        if (value is ActivityListState.Content) (rvActivityList.adapter as ActivitySelectionAdapter).submitList(value.items)
        if (value is ActivityListState.Message) tvEmptyActivities.text = value.text
    }
}

class ActivityListActionsCollector(
    @Suppress("UNUSED_PARAMETER") binding: ActivityListBinding,
    private val fragment: BaseFragment,
) : FlowCollector<ActivityListAction> {
    /**
     * Uses requireActivity and requireContext, which throw if the fragment is detached when an
     * action arrives.
     */
    override suspend fun emit(value: ActivityListAction) {
        when (value) {
            is ActivityListAction.Open -> fragment.activitiesRouteHandler.navigate(fragment.requireActivity(), value.route)
            is ActivityListAction.Message -> showMessageDialog(fragment.requireContext(), fragment.childFragmentManager, value.text)
        }
    }
}
