/*
 * Keeps the schedule listing's state for one ListingArgs. Every reload goes through load, which
 * cancels any request still running and fetches a page with the current query and selected
 * filters. It then publishes both the filter badge state and the list state. Repository change
 * events, search, applyFilters, onNotification and start all trigger it, and onFilterClick sends
 * the offered and selected filters out on filterRequests.
 */
package app.schedule.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.inject.AppGraph
import app.schedule.ScheduleRepository
import app.ui.ErrorState
import scheduledata.ListingArgs
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.IOException

/** The filters a user can choose from, and the chosen ones. */
data class ScheduleFilterRequest(val filters: List<String>, val selected: Set<String>)

/** The schedule listing: the server's entries for the search and filters, reloaded when they change. */
class ScheduleListingViewModelImpl(graph: AppGraph, private val args: ListingArgs) : ViewModel() {
    class ScheduleListingFactory(private val graph: AppGraph) {
        fun create(args: ListingArgs) = ScheduleListingViewModelImpl(graph, args)
    }

    private val repository = graph.service(ScheduleRepository::class.java) as ScheduleRepository
    private val state = MutableStateFlow<ScheduleListState>(ScheduleListState.Loading)
    private val filter = MutableStateFlow(ScheduleFilterState(false, 0))
    /**
     * There is no replay, so a request emitted while nothing collects is lost. The one-slot buffer
     * lets tryEmit succeed without suspending while a collector is busy.
     */
    val filterRequests = MutableSharedFlow<ScheduleFilterRequest>(extraBufferCapacity = 1)
    private var query = ""
    private var filters = emptyList<String>()
    private var selected = emptySet<String>()
    private var loading: Job? = null

    init {
        // Collects for the view model's whole lifetime, and each change event reloads with the
        // current query and filters.
        viewModelScope.launch { repository.changes.collect { load() } }
    }

    fun scheduleState(): Flow<ScheduleListState> = state

    fun filterState(): Flow<ScheduleFilterState> = filter

    fun start() {
        state.value = ScheduleListState.Loading
        load()
    }

    fun search(query: String) {
        // Repeating the same text triggers no new request.
        if (query == this.query) return
        this.query = query
        load()
    }

    fun onFilterClick() {
        filterRequests.tryEmit(ScheduleFilterRequest(filters, selected))
    }

    fun applyFilters(selected: Set<String>) {
        this.selected = selected
        load()
    }

    fun onNotification(meta: Map<*, *>) = load()

    private fun load() {
        // Only the latest request can set the state. For example, searching "a" and then "ab"
        // cancels the "a" request if it has not finished. The resulting cancellation is not an
        // IOException, so it never produces an Error state.
        loading?.cancel()
        loading = viewModelScope.launch {
            state.value = try {
                val page = repository.page(args.scheduleType, query, selected)
                filters = page.filters
                // With three filters offered and two selected, this gives
                // ScheduleFilterState(true, 2).
                filter.value = ScheduleFilterState(filters.isNotEmpty(), selected.size)
                if (page.items.isEmpty()) ScheduleListState.Empty else ScheduleListState.Success(page.items.toScheduleItems())
            } catch (e: IOException) {
                ScheduleListState.Error(ErrorState(e.message.orEmpty()))
            }
        }
    }
}
