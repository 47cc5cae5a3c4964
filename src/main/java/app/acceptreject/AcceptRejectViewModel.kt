/*
 * Loads a listing's requests from the server, keeps them as the one source for the rows, and
 * publishes a fresh StateUpdate into the state flow after each load or successful action. Actions
 * that need user input first emit on a relay (bottom sheet, confirmation, removal, filter) and
 * continue when the screen calls back through onOptionSelected, acceptAll, onRemoveColleague or
 * onFilterApplied. start must run before anything else, because every query and update reads args.
 * An IOException turns into an Error state during a load and into a one-off error event during an
 * action.
 */
package app.acceptreject

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.acceptreject.AcceptRejectListingState.UiState
import app.acceptreject.AcceptRejectState.ActionableState
import app.acceptreject.AcceptRejectState.ConfirmationType
import app.bottomsheet.BottomSheetHost
import app.bottomsheet.GenericBottomSheetArgs
import app.filter.FilterArgs
import app.filter.FilterHost
import app.filter.FilterOption
import app.inject.AppGraph
import app.items.MeetingSubType
import app.items.ParticipantItem
import app.items.SubType
import app.meetingdetails.MeetingDetailsArgs
import app.ui.ErrorState
import app.uiactions.FragmentActionEvent
import com.jakewharton.rxrelay3.PublishRelay
import com.norrovan.acceptreject.data.MeetingRequest
import com.norrovan.acceptreject.data.RequestList
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import java.io.IOException

/**
 * The requests of a listing from the server, filtered by status, and what is done with them:
 * accept or reject (own or a colleague's; with a reason where the request offers reasons), accept
 * all, remove a colleague's request, open a row's colleague section, open the details.
 */
class AcceptRejectViewModel(graph: AppGraph) : ViewModel(), BottomSheetHost, FilterHost {
    private val api = graph.api
    private val copies = graph.uiCopiesProvider
    private lateinit var args: AcceptRejectArgs
    /**
     * The last list from the server. Actions replace or drop entries in place instead of
     * reloading, and update derives every row from this list.
     */
    private var requests = emptyList<MeetingRequest>()
    /**
     * Ids of own requests the user has opened. onExpand toggles membership, and the set survives
     * reloads, so an opened row stays open.
     */
    private val expanded = mutableSetOf<Long>()
    /**
     * Statuses chosen in the filter. They are sent comma-joined in every query, and the size of
     * the list is the filter badge count.
     */
    private var statusFilter = emptyList<String>()
    /**
     * The row waiting for a reject reason between onReject and onOptionSelected.
     */
    private var rejecting: ParticipantItem.State? = null
    /**
     * The accept-all path that awaits confirmation; acceptAll reads it when the user confirms.
     */
    private var confirmation = ConfirmationType.WITHOUT_COLLEAGUE

    private val state = MutableStateFlow<UiState>(UiState.Init)
    /**
     * Fires only for non-refresh loads, together with the Loading state.
     */
    private val loading = PublishRelay.create<Unit>()
    private val bottomSheet = PublishRelay.create<GenericBottomSheetArgs>()
    private val meetingDetails = PublishRelay.create<MeetingDetailsArgs>()
    private val tabletalkDetails = PublishRelay.create<TabletalkDetailsArgs>()
    private val messages = PublishRelay.create<String>()
    private val removals = PublishRelay.create<Long>()
    private val confirmations = PublishRelay.create<ConfirmationType>()
    private val filters = PublishRelay.create<FilterArgs>()
    private val actions = PublishRelay.create<FragmentActionEvent>()

    fun uiState(): Flow<UiState> = state
    fun showLoading(): Observable<Unit> = loading
    fun openBottomSheet(): Observable<GenericBottomSheetArgs> = bottomSheet
    fun openMeetingDetails(): Observable<MeetingDetailsArgs> = meetingDetails
    fun openTabletalkDetails(): Observable<TabletalkDetailsArgs> = tabletalkDetails
    fun showMessage(): Observable<String> = messages
    fun confirmColleagueRemoval(): Observable<Long> = removals
    fun confirmAcceptAll(): Observable<ConfirmationType> = confirmations
    fun openFilter(): Observable<FilterArgs> = filters
    fun uiActionEvents(): Observable<FragmentActionEvent> = actions

    fun start(args: AcceptRejectArgs) {
        // A repeat call neither replaces args nor reloads.
        if (::args.isInitialized) return
        this.args = args
        load(refresh = false)
    }

    fun retry() = load(refresh = false)

    fun onRefresh() = load(refresh = true)

    /**
     * Example: MEETING_REQUESTS with PENDING and ACCEPTED selected gives
     * listing=MEETING_REQUESTS&status=PENDING,ACCEPTED. With no filter the status value is empty.
     */
    private fun query() = "listing=${args.listingType.name}&status=${statusFilter.joinToString(",")}"

    private fun load(refresh: Boolean) {
        // A refresh keeps the current rows on screen instead of switching to Loading.
        if (!refresh) {
            state.value = UiState.Loading
            loading.accept(Unit)
        }
        viewModelScope.launch {
            try {
                requests = api.get<RequestList>("acceptreject/requests?${query()}").requests
                publish(refresh)
            } catch (e: IOException) {
                val update = update()
                val error = ErrorState(e.message.orEmpty())
                state.value = if (refresh) UiState.RefreshWithError(update.items, e.message, update, error)
                else UiState.Error(update.items, e.message, update, error)
            }
        }
    }

    private fun publish(refresh: Boolean = false) {
        val update = update()
        // An empty result wins over the load/refresh distinction. For example, a refresh that
        // returns no requests gives RefreshWithEmpty, and a first load with rows gives Load.
        state.value = when {
            update.items.isEmpty() && refresh -> UiState.RefreshWithEmpty(update.items, null, update)
            update.items.isEmpty() -> UiState.Empty(update.items, null, update)
            refresh -> UiState.Refresh(update)
            else -> UiState.Load(update)
        }
    }

    private fun update(): AcceptRejectState.StateUpdate {
        // The accept-all bar and the counter look only at pending requests.
        val pending = requests.filter { it.status == "PENDING" }
        val acceptAll = args.listingType.isAcceptAllAvailable
        return AcceptRejectState.StateUpdate(
            requests.map(::item),
            when {
                !acceptAll -> ActionableState.WithoutColleagueAction
                pending.any { it.colleague == null } -> ActionableState.AcceptAllEnabled
                else -> ActionableState.AcceptAllDisabled
            },
            AcceptRejectState.ActionableToggle(AcceptRejectCopyKey.ACCEPT_ALL_WITH_COLLEAGUES)
                .takeIf { acceptAll && pending.any { it.colleague != null } },
            statusFilter.size,
            AcceptRejectState.PendingCounts(requests.size, pending.size).takeIf { requests.isNotEmpty() },
        )
    }

    /** A colleague's request always shows its colleague; one's own when opened. */
    private fun item(request: MeetingRequest): ParticipantItem.State {
        // A row is open when it is a colleague's request or its id is in expanded. The third
        // argument is true only when the row is open and the request lists no colleagues.
        val open = request.colleague != null || request.id in expanded
        return ParticipantItem.State(
            request,
            request.subType?.let { SubType(MeetingSubType.valueOf(it)) },
            open && request.colleagues.isEmpty(),
            open,
            copies.getCopy(AcceptRejectCopyKey.REASON),
        )
    }

    /**
     * Runs a server action and then republishes from the updated requests. An IOException leaves
     * requests as they were and emits an Error action event instead of changing the UiState.
     */
    private fun call(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
            publish()
        } catch (e: IOException) {
            actions.accept(FragmentActionEvent.Error(e.message.orEmpty()))
        }
    }

    private fun decide(item: ParticipantItem.State, action: String, body: Any? = null) = call {
        // Whose request it is picks the endpoint. For example, accepting colleague request 7 posts
        // to acceptreject/colleague-requests/7/accept.
        val kind = if (item.isColleagueRequest) "colleague-requests" else "requests"
        val updated = api.send<MeetingRequest>("POST", "acceptreject/$kind/${item.id}/$action", body)
        // Only the entry with the returned id is swapped for the server's copy, so list order is
        // kept; an id not in the list changes nothing.
        requests = requests.map { if (it.id == updated.id) updated else it }
    }

    fun onAccept(item: ParticipantItem.State) = decide(item, "accept")

    /**
     * This makes the same call as onAccept, because decide picks the colleague endpoint from the
     * item itself.
     */
    fun onAcceptColleague(item: ParticipantItem.State) = decide(item, "accept")

    fun onRejectColleague(item: ParticipantItem.State) = decide(item, "reject")

    /** A request that can't be rejected gets a message; one with reasons asks for the reason first. */
    fun onReject(item: ParticipantItem.State) {
        // The checks run in this order: a disallowed reject only shows a message, a request with
        // reasons waits for a reason, and anything else is rejected at once.
        when {
            !item.isRejectEnabled -> messages.accept(copies.getCopy(AcceptRejectCopyKey.REJECT_NOT_ALLOWED))
            item.reasons.isNotEmpty() -> {
                rejecting = item
                bottomSheet.accept(GenericBottomSheetArgs(copies.getCopy(AcceptRejectCopyKey.REJECT_REASON_TITLE), item.reasons, javaClass.name))
            }
            else -> decide(item, "reject")
        }
    }

    override fun onOptionSelected(index: Int) {
        // The chosen index selects from the stored row's reasons and is sent as the reason in the
        // body. With no row waiting, the selection is ignored. The row is cleared either way, so a
        // later selection can't reuse it.
        rejecting?.let { decide(it, "reject", mapOf("reason" to it.reasons[index])) }
        rejecting = null
    }

    fun onAcceptAllButtonClicked() = askAcceptAll(ConfirmationType.WITHOUT_COLLEAGUE)

    fun onAcceptAll() = askAcceptAll(ConfirmationType.WITH_COLLEAGUE)

    private fun askAcceptAll(type: ConfirmationType) {
        // Stored before emitting, so acceptAll later sends the flag for the path that was
        // confirmed.
        confirmation = type
        confirmations.accept(type)
    }

    fun acceptAll() = call {
        val body = mapOf("withColleagues" to (confirmation == ConfirmationType.WITH_COLLEAGUE))
        // The server returns the whole list for the same listing and filter, and that list
        // replaces requests.
        requests = api.send<RequestList>("POST", "acceptreject/accept-all?${query()}", body).requests
    }

    fun onRemoveColleagueClicked(item: ParticipantItem.State) = removals.accept(item.id)

    fun onRemoveColleague(id: Long) = call {
        // On success the row is dropped locally, without a reload.
        api.send<Any>("DELETE", "acceptreject/colleague-requests/$id", null)
        requests = requests.filter { it.id != id }
    }

    fun onExpand(item: ParticipantItem.State) {
        // remove returns false when the id was absent, so the id is added then; a second call
        // removes it again.
        if (!expanded.remove(item.id)) expanded += item.id
        publish()
    }

    fun onOpenDetails(item: ParticipantItem.State) = with(item.program) {
        // The organization name is preferred over the requester's display name. The status picks a
        // copy key; for example, PENDING reads REQUEST_STATUS_PENDING.
        meetingDetails.accept(MeetingDetailsArgs(title, "$time $timeZone", location,
            requester.organization?.name ?: requester.displayName(), copies.getCopy("REQUEST_STATUS_$status")))
    }

    fun onOpenTabletalk(item: ParticipantItem.State) = tabletalkDetails.accept(TabletalkDetailsArgs(item.id))

    /**
     * Each of the four statuses becomes an option, preselected when it is already in the filter.
     */
    fun onFilterClicked() = filters.accept(FilterArgs(STATUSES.map {
        FilterOption(it, copies.getCopy("REQUEST_STATUS_$it"), it in statusFilter)
    }, javaClass.name))

    override fun onFilterApplied(selected: List<String>) {
        // Applying a filter reloads from the server through the Loading state rather than
        // filtering locally.
        statusFilter = selected
        load(refresh = false)
    }

    private companion object {
        val STATUSES = listOf("PENDING", "ACCEPTED", "REJECTED", "CONFIRMED")
    }
}
