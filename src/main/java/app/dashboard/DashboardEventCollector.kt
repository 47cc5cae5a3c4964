/*
 * Turns each DashboardEventResponse into a map of dashboard sections and emits that map to the
 * wrapped collector, so it sits between a flow of responses and a flow of section states. Programs
 * with a known status are sorted by start date, and each one becomes a ProgramCard. That card
 * carries its sorted action cards and a timeline built through TimelineBuilder from the view
 * model's icon, copies and time formatter. The response's top-level actions become explore cards
 * and an optional feedback action, and these decide which events, explore or fallback feedback
 * entries go into the map. Every call builds fresh lists, so nothing carries over between
 * emissions.
 */
package app.dashboard

import com.norrovan.dashboard.data.DashboardEventResponse
import com.norrovan.dashboard.data.TimelineData
import com.norrovan.dashboard.data.TimelineStatusAction
import com.shoptalk.eu.mobile.R
import common.LocalizedText
import common.ProgramPrices
import app.copies.UiCopyKey
import dashboard.DashboardViewModel
import dashboard.DashboardViewModel.DashboardSection
import dashboard.DashboardViewModel.DashboardState
import kotlinx.coroutines.flow.FlowCollector
import model.ActionCard
import model.ActionCategory
import model.ActionType
import model.ExploreActionType
import model.FeedbackAction
import model.ProgramCard
import model.ProgramStatusKind
import model.RepActionType
import program.ParticipantRole
import program.ProgramState
import program.ProgramStatus
import program.ProgramType
import util.TimeFormatter
import util.safeCopy
import java.util.LinkedList

/**
 * Wraps a downstream collector and reads copies, formatters, the timeline icon and string
 * resources from viewModel on every emit.
 */
class DashboardEventCollector(
    private val collector: FlowCollector<Map<DashboardSection, DashboardState>>,
    private val viewModel: DashboardViewModel
) : FlowCollector<DashboardEventResponse> {
    override suspend fun emit(value: DashboardEventResponse) {
        val responseSections = mutableMapOf<DashboardSection, DashboardState>()

        val events = mutableListOf<Any>()
        val explores = mutableListOf<Any>()

        // Programs whose status is UNKNOWN are dropped before anything is built. The comparator
        // sorts by ascending start date, and sortedWith is stable, so programs with equal start
        // dates keep their response order.
        value.programs
            .filterNot {
                it.program.status == ProgramStatus.UNKNOWN
            }.sortedWith { a, b ->
                if (a.program.config.startDate < b.program.config.startDate) {
                    return@sortedWith -1
                }
                return@sortedWith if (a.program.config.startDate == b.program.config.startDate) 0 else 1
            }.forEach dashboardForEach@{ response ->
                val statusTimeline = mutableListOf<TimelineData>()
                val actions = mutableListOf<Any>()
                // Actions are keyed by their id cast to ActionType, so the cast throws if an id is
                // of another type. When two actions share an id, only the last one survives, and a
                // null action list gives an empty map.
                val safeActions =
                    response.actions?.associateBy { it.action.id as ActionType } ?: emptyMap()

                // Visible program actions leave out OTHER and any type whose isShown() is false,
                // and they are ordered by ascending ActionType.order. Each one becomes an
                // ActionCard tinted grey_640, with the card id passed twice.
                actions.addAll(
                    safeActions.values
                        .filter { it.action.id != ActionType.OTHER && (it.action.id as ActionType).isShown() }
                        .sortedWith { a, b ->
                            val aAction = (a.action.id as ActionType)
                            val bAction = (b.action.id as ActionType)
                            if (aAction.order < bAction.order) {
                                return@sortedWith -1
                            }
                            return@sortedWith if (aAction.order == bAction.order) 0 else 1
                        }
                        .map {
                            ActionCard(
                                it.id,
                                (it.action.id as ActionType).iconRes(),
                                R.color.grey_640,
                                it.action,
                                16,
                                13,
                                0,
                                0,
                                null,
                                it.id
                            )
                        }
                )

                // When the insufficient-meeting-rep action exists, a synthetic status entry is put
                // in front of the program's timeline, with its ON_GOING status label read under
                // the "stateStatus" key. requireNotNull throws IllegalArgumentException if that
                // action has no timelineAction.
                safeActions[ActionType.INSUFFICIENT_MEETING_REP]?.also { data ->
                    val stateStatus = viewModel.matchStringResource
                        .getString("stateStatus", ProgramStatusKind.ON_GOING.name)

                    // Copying into a LinkedList lets the entry go in at index 0 without changing
                    // response.timeline. A null timeline gives a list that holds only the new
                    // entry.
                    val timeline = LinkedList(response.timeline ?: listOf())

                    val item = TimelineStatusAction(
                        LocalizedText(
                            RepActionType.INSUFFICIENT_MEETING_REP,
                            data.action.displayName,
                            data.action.uiLabel
                        ),
                        -1,
                        ParticipantRole.MEETING_ORGANIZATION_ADMIN_PARTICIPANT,
                        emptyMap(),
                        requireNotNull(data.timelineAction),
                        null,
                        data.id,
                        null,
                        LocalizedText(
                            ProgramStatusKind.ON_GOING,
                            stateStatus,
                            stateStatus
                        )
                    )

                    timeline.add(
                        0, TimelineData(-1, listOf(item))
                    )

                    statusTimeline.clear()
                    statusTimeline.addAll(timeline)
                }

                // statusTimeline is only filled by the block above. Otherwise the response's timeline is used,
                // or an empty list when it is null.
                val timeline = statusTimeline.ifEmpty { response.timeline } ?: listOf()

                val config = response.program.config

                // The second value of the price pair for this status and type is passed to the
                // timeline builder as the expected capacity. The same pair gives the card's
                // safePrice and maxPrice below, each truncated with toInt.
                val expectedCapacity = ProgramPrices.of(response.program.status, config.type).second.toInt()
                val timelineItems = TimelineBuilder.build(
                    viewModel.timelineInfoIcon,
                    timeline,
                    viewModel.copiesProvider,
                    viewModel.timeFormatter,
                    expectedCapacity
                )
                val prices = ProgramPrices.of(response.program.status, config.type)

                events.add(
                    ProgramCard(
                        title = config.title,
                        safePrice = prices.first.toInt(),
                        maxPrice = prices.second.toInt(),
                        startDate = config.startDate,
                        location = if (config.type == ProgramType.VIRTUAL) {
                            // Virtual programs show the VIRTUAL copy in place of config.location.
                            viewModel.copiesProvider.getCopy(UiCopyKey.VIRTUAL)
                        } else {
                            config.location
                        },
                        countdown = config.timeBound?.let { tf ->
                            TimeFormatter.format(viewModel.timeFormatter, tf)
                        },
                        actions = actions.toList(),
                        timeline = timelineItems.toList(),
                        completed = response.state == ProgramState.COMPLETED,
                        headerImage = response.headerImage?.url
                    )
                )
            }

        // Explore cards keep only actions whose id, cast to ExploreActionType, is in the EXPLORE
        // category, and the cast throws for any other id type. A MAP action also needs a
        // "mapUrlString" parameter key, so a MAP action with null parameters is dropped. The
        // actions that remain are sorted by ascending order and carry their own tint and
        // parameters.
        value.actions?.let {
            explores.addAll(
                it.filter { data ->
                    (data.action.id as ExploreActionType).category() == ActionCategory.EXPLORE
                }.filter { data ->
                    when (data.action.id as ExploreActionType) {
                        ExploreActionType.MAP -> {
                            return@filter data.parameters?.keys?.contains("mapUrlString") == true
                        }

                        else -> {
                            return@filter true
                        }
                    }
                }.sortedWith { a, b ->
                    val aAction = (a.action.id as ExploreActionType)
                    val bAction = (b.action.id as ExploreActionType)
                    if (aAction.order < bAction.order) {
                        return@sortedWith -1
                    }
                    return@sortedWith if (aAction.order == bAction.order) 0 else 1
                }.map {
                    ActionCard(
                        it.id,
                        (it.action.id as ExploreActionType).iconRes(),
                        (it.action.id as ExploreActionType).tintColor(),
                        it.action,
                        42,
                        15,
                        4,
                        10,
                        it.parameters,
                        it.id
                    )
                }
            )
        }

        // The first FEEDBACK action, if there is one, becomes a FeedbackAction that the events,
        // explore and fallback entries all share. A null action list gives null.
        val feedback = value.actions?.firstOrNull {
            it.action.id == ExploreActionType.FEEDBACK
        }?.let {
            FeedbackAction(it.action, it.secondaryAction)
        }

        // The events section is added whenever the response has programs, even if all of them were
        // UNKNOWN and events ends up empty. Its empty-state copy points to explore content when
        // explore cards exist. For example, two UNKNOWN programs plus one explore card give an
        // empty events list with PLEASE_CHECK_BACK_LATER_AND_EXPLORE_AVAILABLE.
        if (value.programs.isNotEmpty()) {
            responseSections[DashboardSection.EVENTS_LIST] =
                DashboardState.Events(
                    events = events,
                    emptyStateMessage = if (explores.isNotEmpty()) {
                        viewModel.copiesProvider.getCopy(
                            UiCopyKey.PLEASE_CHECK_BACK_LATER_AND_EXPLORE_AVAILABLE
                        )
                    } else {
                        viewModel.copiesProvider.getCopy(
                            UiCopyKey.PLEASE_CHECK_BACK_LATER
                        )
                    },
                    feedbackAction = feedback
                )
        }

        // The explore section appears only when at least one card passed the filters above.
        if (explores.isNotEmpty()) {
            responseSections[DashboardSection.EXPLORE_LIST] = DashboardState.Explores(
                explores = explores,
                feedbackAction = feedback
            )
        }

        // With no other content, the feedback entry takes the events slot
        if (responseSections.isEmpty() && feedback != null) {
            responseSections[DashboardSection.EVENTS_LIST] = DashboardState.FeedbackItem(
                action = feedback
            )
        }

        // The map passed downstream is what safeCopy returns, not responseSections itself.
        val safeResponse = responseSections.safeCopy()

        // One map is emitted per response. It is empty when there are no programs, no explore
        // cards and no feedback action.
        collector.emit(safeResponse)
    }
}
