/*
 * Holds the dashboard's state and answers its taps. A load fills the cached response and sections.
 * publish turns the selected section into uiState, with one tab per section labelled by that
 * section's copy. Taps read the cached response to build routes, timeline or reimbursement
 * requests and external URLs, each sent once on a buffered shared flow. A reimbursement answer
 * posts to the server and reloads. Load errors go to the attached feedback view model with a
 * retry. A load runs on each resume, on pull-to-refresh, and on retry.
 */
package app.dashboard

import androidx.lifecycle.viewModelScope
import app.acceptreject.AcceptRejectArgs
import app.acceptreject.ListingType
import app.copies.UiCopyKey
import app.dashboard.DashboardViewModel.DashboardState.Actions
import app.dashboard.DashboardViewModel.DashboardState.Explore
import app.dashboard.DashboardViewModel.DashboardState.Hidden
import app.dashboard.DashboardViewModel.UiState
import app.inject.AppGraph
import app.model.DashboardItem
import app.navigation.ActivityListArgs
import app.navigation.Route
import app.navigation.Screen
import app.profile.model.ProductListParcel
import app.program.ProgramActionItem
import app.screen.ScreenController
import app.uiactions.FragmentActionEvent
import app.savedviews.SavedViewsParcel
import com.norrovan.dashboard.data.DashboardEventResponse
import com.norrovan.feedback.ui.host.FeedbackFormArgs
import com.norrovan.feedback.ui.host.FeedbackHostKind
import com.shoptalk.eu.mobile.R
import dashboard.DashboardViewModel.DashboardSection
import dashboard.DashboardViewModel.DashboardState
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import model.ActionCard
import model.ActionType
import model.ExploreActionType
import model.ProgramCard
import model.ScheduleParcel
import model.TimelineItem
import com.norrovan.plugins.PluginSelectionParcel
import program.ProgramStatus
import java.io.IOException
import navigation.ActivityRef
import navigation.ActivitySelection
import navigation.TimeSlotSelectArgs
import dashboard.DashboardViewModel as DashboardDataViewModel

/**
 * The dashboard screen's state and the answers to its taps: the selected tab of the server's
 * sections, routes to the feature screens, the timeline and reimbursement requests. Reloads when
 * its screen resumes.
 */
class DashboardFragmentViewModel(graph: AppGraph) : DashboardDataViewModel(graph), ScreenController {
    /**
     * Starts at Loading; publish replaces it with Empty or Content.
     */
    val uiState = MutableStateFlow<UiState>(UiState.Loading)
    val eventName = MutableStateFlow<CharSequence>("")
    val profileImageUrl = MutableStateFlow<String?>(null)
    val refreshing = MutableStateFlow(false)
    /**
     * These one-shot flows have no replay, so values emitted while the screen is not collecting
     * are lost.
     */
    val refreshFinished = events<Unit>()
    val reimbursementRequests = events<ReimbursementRequest>()
    val timelineRequests = events<ProgramTimelineArgs>()
    val navigationEvents = events<Route>()
    /** Links that open outside the app; the screen reloads when they come back. */
    val urlRequests = events<String>()

    /**
     * Null until the first successful load; handlers that force it with !! must only run after
     * one.
     */
    private var response: DashboardEventResponse? = null
    /**
     * The map's key order gives the tab order.
     */
    private var sections = emptyMap<DashboardSection, DashboardState>()
    /**
     * May point past the tabs after a reload; publish clamps it.
     */
    private var tab = 0
    /**
     * Stays null until attached; load errors are not shown before then.
     */
    private var feedback: FeedbackViewModel? = null

    override fun onScreenResumed() = refresh()

    fun refresh() {
        viewModelScope.launch { reload() }
    }

    /**
     * Sets the indicator first; reload clears it whether or not the load succeeds.
     */
    fun onRefresh() {
        viewModelScope.launch {
            refreshing.value = true
            reload()
        }
    }

    fun onRetry() = refresh()

    fun attachFeedbackViewModel(viewModel: FeedbackViewModel) {
        feedback = viewModel
    }

    fun onProfileClicked() = navigate(Screen.MORE)

    /** Opens the form of the feedback card's host (its kind and id are the action's parameters). */
    fun onFeedbackClicked() {
        // Returns quietly with no response or no feedback action. "kind" must name a
        // FeedbackHostKind constant, or valueOf throws.
        val host = response?.actions?.firstOrNull { it.action.id == ExploreActionType.FEEDBACK }?.parameters ?: return
        navigationEvents.tryEmit(Route(Screen.FEEDBACK_FORM, FeedbackFormArgs(FeedbackHostKind.valueOf(host["kind"] as String), host["id"] as String)))
    }

    /**
     * Republishes from the cached sections without loading.
     */
    fun onTabSelected(position: Int) {
        tab = position
        publish()
    }

    fun onActionSelected(card: ActionCard) {
        // MAP needs a "mapUrlString" parameter. SPONSOR needs a numeric "sponsorId" that matches a
        // sponsor in the response, or first throws. Any other type opens its screen if it has one.
        val type = card.action.id as ExploreActionType
        when (type) {
            ExploreActionType.MAP -> urlRequests.tryEmit(card.parameters!!["mapUrlString"] as String)
            ExploreActionType.SPONSOR -> navigationEvents.tryEmit(
                Route(Screen.SPONSOR_DETAILS, response!!.sponsors.first { it.id == (card.parameters!!["sponsorId"] as Number).toInt() })
            )
            else -> type.screen?.let(::navigate)
        }
    }

    /**
     * cardPosition indexes the events section's cards and position indexes that card's actions.
     */
    fun onActionClicked(cardPosition: Int, position: Int) {
        val card = programCards()[cardPosition]
        val action = card.actions[position] as ActionCard
        val type = action.action.id as ActionType
        when (type) {
            // The request counts as opted in only when the "optedIn" parameter is exactly true.
            ActionType.REIMBURSEMENT_OPT_IN ->
                reimbursementRequests.tryEmit(ReimbursementRequest(action.id, actionData(action.id).parameters?.get("optedIn") == true))
            ActionType.PROGRAM_TIMELINE -> {
                // The program is the one whose actions include this action's id.
                val program = response!!.programs.first { p -> p.actions.orEmpty().any { it.id == action.id } }
                timelineRequests.tryEmit(ProgramTimelineArgs(program.program.id, card.title, card.location, R.drawable.ic_program))
            }
            ActionType.ACTIVITIES -> {
                val program = response!!.programs.first { p -> p.actions.orEmpty().any { it.id == action.id } }
                navigationEvents.tryEmit(Route(Screen.ACTIVITY_LIST, ActivityListArgs(program.program.id.toLong())))
            }
            // Needs a numeric "activityId" and an "activityName" string among the action's
            // parameters.
            ActionType.TIME_SLOTS -> {
                val parameters = actionData(action.id).parameters!!
                val activity = ActivityRef((parameters["activityId"] as Number).toLong(), parameters["activityName"] as String)
                navigationEvents.tryEmit(Route(Screen.ACTIVITY_TIME_SLOTS, TimeSlotSelectArgs(ActivitySelection(activity))))
            }
            else -> open(type, cardPosition)
        }
    }

    /**
     * Only timeline entries that are action items respond; other entries are ignored.
     */
    fun onTimelineActionClicked(cardPosition: Int, position: Int) {
        (programCards()[cardPosition].timeline[position] as? TimelineItem.ActionItem)?.action?.id?.let { open(it, cardPosition) }
    }

    /**
     * Sends the opposite of the current choice (opted in gives optIn false), then reloads to show
     * the server's result.
     */
    fun onReimbursementAnswered(request: ReimbursementRequest) {
        viewModelScope.launch {
            try {
                graph.api.send<Map<String, Any?>>("POST", "reimbursement/${request.actionId}", mapOf("optIn" to !request.isOptedIn))
                reload()
            } catch (e: IOException) {
                showError(e)
            }
        }
    }

    /**
     * A success replaces the cached response and sections and republishes. Only IOException is
     * caught: it keeps the previous state and reports the error. Either way the indicator is
     * cleared and refreshFinished fires.
     */
    private suspend fun reload() {
        try {
            val (response, sections) = load()
            this.response = response
            this.sections = sections
            eventName.value = response.eventName
            profileImageUrl.value = response.profileImageUrl
            publish()
        } catch (e: IOException) {
            refreshing.value = false
            showError(e)
        }
        refreshing.value = false
        // emit waits if eight unread values are already buffered.
        refreshFinished.emit(Unit)
    }

    /**
     * With no sections, shows the "check back later" message. Otherwise tab is clamped into range:
     * 3 sections and tab 5 select index 2. Only the selected section is turned into a state.
     */
    private fun publish() {
        val keys = sections.keys.toList()
        if (keys.isEmpty()) {
            uiState.value = UiState.Empty(copiesProvider.getCopy(UiCopyKey.PLEASE_CHECK_BACK_LATER))
            return
        }
        val selected = keys[tab.coerceIn(keys.indices)]
        val state = when (val section = sections.getValue(selected)) {
            is DashboardState.Events -> Actions(section.events.map { card(it as ProgramCard) }, section.emptyStateMessage, section.feedbackAction)
            is DashboardState.Explores -> Explore(section.explores.map { it as ActionCard }, section.feedbackAction)
            is DashboardState.FeedbackItem -> Hidden(section.action)
        }
        uiState.value = UiState.Content(state, keys.map { DashboardUiModel.TabItem(copiesProvider.getCopy(it), it == selected) })
    }

    /**
     * A completed program gets the finished background and is marked finished.
     */
    private fun card(card: ProgramCard) = DashboardItem.ProgramCard(
        backgroundResId = if (card.completed) R.drawable.bg_program_finished else R.drawable.bg_program_card,
        name = card.title,
        location = card.location,
        date = card.countdown,
        drawableId = R.drawable.ic_program,
        headerImageUrl = card.headerImage,
        actions = card.actions.map { (it as ActionCard).run { ProgramActionItem(iconSize, textSize.toFloat(), action.uiLabel, iconRes) } },
        timelineActions = card.timeline,
        finished = card.completed,
    )

    /**
     * Empty when there is no events section; every event must be a ProgramCard.
     */
    private fun programCards() =
        (sections[DashboardSection.EVENTS_LIST] as? DashboardState.Events)?.events.orEmpty().map { it as ProgramCard }

    /** Opens the screen of a program action [type], with the arguments it needs from the card's program. */
    private fun open(type: ActionType, cardPosition: Int) {
        // cardPosition indexes the programs without UNKNOWN status, sorted by start date; this
        // order must match the events section's cards.
        val program = response!!.programs.filter { it.program.status != ProgramStatus.UNKNOWN }.sortedBy { it.program.config.startDate }[cardPosition]
        // Parameters of the program's first action of this type, if any; only PRODUCTS reads them
        // here.
        val parameters = program.actions.orEmpty().firstOrNull { it.action.id == type }?.parameters
        val args = when (type) {
            ActionType.MEETING_REQUESTS -> AcceptRejectArgs(ListingType.MEETING_REQUESTS)
            ActionType.TABLETALK_REQUESTS -> AcceptRejectArgs(ListingType.TABLETALK_REQUESTS)
            ActionType.REIMBURSEMENT -> ScheduleParcel(program.program.id.toLong())
            // PRODUCTS needs numeric "max" and "min"; without parameters it opens with no args.
            ActionType.PRODUCTS -> parameters?.let {
                ProductListParcel((it["max"] as Number).toInt(), (it["min"] as Number).toInt(), copiesProvider.getCopy(UiCopyKey.SAVE))
            }
            else -> null
        }
        // A type with no screen does nothing.
        type.screen?.let { if (args == null) navigate(it) else navigationEvents.tryEmit(Route(it, args)) }
    }

    /**
     * The first action with this id across all programs; throws if none has it.
     */
    private fun actionData(id: Int) = response!!.programs.flatMap { it.actions.orEmpty() }.first { it.id == id }

    private fun navigate(screen: Screen) {
        // Only these two screens get default args; every other screen opens without args.
        val args = when (screen) {
            Screen.SAVED_VIEWS -> SavedViewsParcel()
            Screen.PLUGIN_SELECTION -> PluginSelectionParcel(null)
            else -> null
        }
        navigationEvents.tryEmit(Route(screen, args))
    }

    private fun showError(e: IOException) {
        // Hands the error and a retry that reloads to the feedback view model; nothing is shown
        // until one is attached.
        feedback?.feedbackClicks?.accept(FragmentActionEvent.Error(e.message.orEmpty(), copiesProvider.getCopy(UiCopyKey.RETRY)) { refresh() })
    }

    /**
     * Eight buffered values let tryEmit succeed while the collector is briefly behind.
     */
    private fun <T> events() = MutableSharedFlow<T>(extraBufferCapacity = 8)
}
