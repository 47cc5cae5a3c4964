package app.dashboard

import androidx.lifecycle.viewModelScope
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
import app.program.ProgramActionItem
import app.screen.ScreenController
import app.uiactions.FragmentActionEvent
import app.welbefen.WelbeFenParcel
import com.norrovan.dashboard.data.DashboardEventResponse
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
import model.TimelineItem
import sk.PluginSelectionParcel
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
  val uiState = MutableStateFlow<UiState>(UiState.Loading)
  val eventName = MutableStateFlow<CharSequence>("")
  val profileImageUrl = MutableStateFlow<String?>(null)
  val refreshing = MutableStateFlow(false)
  val refreshFinished = events<Unit>()
  val reimbursementRequests = events<ReimbursementRequest>()
  val copyTextRequests = events<CopyTextKey>()
  val navigationEvents = events<Route>()
  /** Links that open outside the app; the screen reloads when they come back. */
  val urlRequests = events<String>()

  private var response: DashboardEventResponse? = null
  private var sections = emptyMap<DashboardSection, DashboardState>()
  private var tab = 0
  private var feedback: FeedbackViewModel? = null

  override fun onScreenResumed() = refresh()

  fun refresh() {
    viewModelScope.launch { reload() }
  }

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

  fun onFeedbackClicked() = navigate(Screen.FEEDBACK_FORM)

  fun onTabSelected(position: Int) {
    tab = position
    publish()
  }

  fun onActionSelected(card: ActionCard) {
    val type = card.action.id as ExploreActionType
    when (type) {
      ExploreActionType.MAP -> urlRequests.tryEmit(card.parameters!!["mapUrlString"] as String)
      ExploreActionType.SPONSOR -> navigationEvents.tryEmit(
        Route(Screen.SPONSOR_DETAILS, response!!.sponsors.first { it.id == (card.parameters!!["sponsorId"] as Number).toInt() })
      )
      else -> type.screen?.let(::navigate)
    }
  }

  fun onActionClicked(cardPosition: Int, position: Int) {
    val card = programCards()[cardPosition]
    val action = card.actions[position] as ActionCard
    val type = action.action.id as ActionType
    when (type) {
      ActionType.REIMBURSEMENT_OPT_IN ->
        reimbursementRequests.tryEmit(ReimbursementRequest(action.id, actionData(action.id).parameters?.get("optedIn") == true))
      ActionType.PROGRAM_TIMELINE -> {
        val program = response!!.programs.first { p -> p.actions.orEmpty().any { it.id == action.id } }
        copyTextRequests.tryEmit(CopyTextKey(program.program.id, card.title, card.location, R.drawable.ic_program))
      }
      ActionType.ACTIVITIES -> {
        val program = response!!.programs.first { p -> p.actions.orEmpty().any { it.id == action.id } }
        navigationEvents.tryEmit(Route(Screen.ACTIVITY_LIST, ActivityListArgs(program.program.id.toLong())))
      }
      ActionType.TIME_SLOTS -> {
        val parameters = actionData(action.id).parameters!!
        val activity = ActivityRef((parameters["activityId"] as Number).toLong(), parameters["activityName"] as String)
        navigationEvents.tryEmit(Route(Screen.ACTIVITY_TIME_SLOTS, TimeSlotSelectArgs(ActivitySelection(activity))))
      }
      else -> type.screen?.let(::navigate)
    }
  }

  fun onTimelineActionClicked(cardPosition: Int, position: Int) {
    (programCards()[cardPosition].timeline[position] as? TimelineItem.ActionItem)?.action?.id?.screen?.let(::navigate)
  }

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
    refreshFinished.emit(Unit)
  }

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

  private fun programCards() =
    (sections[DashboardSection.EVENTS_LIST] as? DashboardState.Events)?.events.orEmpty().map { it as ProgramCard }

  private fun actionData(id: Int) = response!!.programs.flatMap { it.actions.orEmpty() }.first { it.id == id }

  private fun navigate(screen: Screen) {
    val args = when (screen) {
      Screen.SAVED_VIEWS -> WelbeFenParcel()
      Screen.PLUGIN_SELECTION -> PluginSelectionParcel(null)
      else -> null
    }
    navigationEvents.tryEmit(Route(screen, args))
  }

  private fun showError(e: IOException) {
    feedback?.feedbackClicks?.accept(FragmentActionEvent.Error(e.message.orEmpty(), copiesProvider.getCopy(UiCopyKey.RETRY)) { refresh() })
  }

  private fun <T> events() = MutableSharedFlow<T>(extraBufferCapacity = 8)
}
