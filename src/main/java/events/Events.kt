/*
 * Loads the signed-in registration and its events, exposes them as flows, and hands a tapped event
 * on to the dashboard. setDashboardViewModel must run before select: it stores the dashboard and
 * starts the only load, and select reads both the loaded list and that stored dashboard.
 * EventClickHandler turns a row position into a select call on the fragment's lifecycle scope.
 * collectOnLifecycle collects a flow only while its owner is at least started.
 */
package events

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewModelScope
import app.inject.AppGraph
import dashboard.DashboardViewModel
import diff.DiffCallback
import io.reactivex.rxjava3.functions.Consumer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.io.IOException

data class Registration(val name: String, val profileImageUrl: String?)

data class EventItem(val id: String, val name: String, val programTimeline: String?)

data class EventsResponse(val registration: Registration, val events: List<EventItem>)

/**
 * Loading is the starting value. Empty means the call worked but returned no events, and Failure
 * means an IOException.
 */
sealed class EventsState {
    data class Loaded(val items: List<EventItem>) : EventsState()
    object Failure : EventsState()
    object Loading : EventsState()
    object Empty : EventsState()
}

typealias EventDiffCallback = DiffCallback<EventItem>

/** The registration's events from the server; a chosen one becomes the dashboard's event. */
class EventsViewModel(private val graph: AppGraph) : ViewModel() {
    private val registration = MutableStateFlow<Registration?>(null)
    private val state = MutableStateFlow<EventsState>(EventsState.Loading)
    private var dashboard: DashboardViewModel? = null

    fun registration(): Flow<Registration?> = registration

    fun eventsState(): Flow<EventsState> = state

    fun profileImage(): Flow<String?> = registration.map { it?.profileImageUrl }

    /** Takes the dashboard that a chosen event goes to, and loads the list. */
    fun setDashboardViewModel(viewModel: DashboardViewModel) {
        dashboard = viewModel
        // The registration is filled before the list state changes. On an IOException it keeps its
        // previous value.
        viewModelScope.launch {
            state.value = try {
                val response = graph.api.get<EventsResponse>("events")
                registration.value = response.registration
                if (response.events.isEmpty()) EventsState.Empty else EventsState.Loaded(response.events)
            } catch (e: IOException) {
                EventsState.Failure
            }
        }
    }

    /** Makes the event at [position] the dashboard's; true when the server took it. */
    suspend fun select(position: Int): Boolean {
        // A position outside the list, or any state other than Loaded, gives false without a
        // server call; for example, position 3 with two items yields false.
        val event = (state.value as? EventsState.Loaded)?.items?.getOrNull(position) ?: return false
        return try {
            // Relies on setDashboardViewModel having stored the dashboard first.
            dashboard!!.selectEvent(event.id)
            true
        } catch (e: IOException) {
            false
        }
    }
}

/** Opens the tapped event: it becomes the dashboard's event, and the dashboard shows again. */
class EventClickHandler(private val fragment: AllEventsFragment) : Consumer<Int> {
    override fun accept(position: Int) {
        val viewModel = fragment.activityViewModel(EventsViewModel::class.java).value
        // The select runs on the fragment's lifecycle scope, so it is cancelled if that lifecycle
        // ends first; the screen closes only when select returns true.
        fragment.lifecycleScope.launch { if (viewModel.select(position)) fragment.closeScreen() }
    }
}

/**
 * repeatOnLifecycle suspends until the owner is destroyed. It restarts the collection each time
 * the owner reaches STARTED and cancels it when the owner drops below that.
 */
suspend fun <T> Flow<T>.collectOnLifecycle(owner: LifecycleOwner, action: (T) -> Unit) =
    owner.repeatOnLifecycle(Lifecycle.State.STARTED) { collect { action(it) } }
