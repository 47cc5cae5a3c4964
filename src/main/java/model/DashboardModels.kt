package model

import app.navigation.Screen
import com.shoptalk.eu.mobile.R
import common.LocalizedText

enum class ActionCategory { EXPLORE, FEEDBACK }

/** A program's action: the screen it opens, its place in the grid, and whether it gets a card. */
enum class ActionType(val order: Int, val screen: Screen?, private val shown: Boolean = true) {
    MEETINGS(1, Screen.SCHEDULE_LISTING),
    MEETING_REQUESTS(2, Screen.ACCEPT_REJECT),
    TABLETALK_REQUESTS(2, Screen.ACCEPT_REJECT),
    ACTIVITIES(3, Screen.ACTIVITY_LIST),
    TIME_SLOTS(4, Screen.ACTIVITY_TIME_SLOTS),
    MEETING_SCHEDULING(5, Screen.MEETING_SCHEDULING),
    PRODUCTS(6, Screen.PRODUCT_LIST),
    PROFILE_PHOTO(7, Screen.PROFILE_PICTURE),
    SAVED_VIEWS(8, Screen.SAVED_VIEWS),
    PLUGINS(9, Screen.PLUGIN_SELECTION),
    REIMBURSEMENT(10, Screen.REIMBURSEMENT),
    /** Asks to confirm the reimbursement opt-in or opt-out. */
    REIMBURSEMENT_OPT_IN(11, null),
    /** Opens the program's timeline (with the program, so not as a plain route). */
    PROGRAM_TIMELINE(12, null),
    /** Shown as a timeline entry, not as a card. */
    INSUFFICIENT_MEETING_REP(0, Screen.MEETING_SCHEDULING, false),
    OTHER(99, null);

    fun isShown() = shown

    fun iconRes() = R.drawable.ic_program_action
}

/** An event-wide action: the explore tiles and the feedback card. */
enum class ExploreActionType(val order: Int, val screen: Screen?, private val category: ActionCategory = ActionCategory.EXPLORE) {
    SPEAKERS(1, Screen.SPEAKERS),
    CONTACTS(2, Screen.CONTACT_LIST),
    ALL_EVENTS(3, Screen.ALL_EVENTS),
    SPONSOR(4, Screen.SPONSOR_DETAILS),
    /** Opens its mapUrlString outside the app. */
    MAP(5, null),
    /** The event's agenda of sessions. */
    AGENDA(6, Screen.AGENDA),
    FEEDBACK(0, Screen.FEEDBACK_FORM, ActionCategory.FEEDBACK);

    fun category() = category

    fun iconRes() = R.drawable.ic_explore_action

    fun tintColor() = R.color.explore_tint
}

data class ActionCard(
    val key: Any,
    val iconRes: Int,
    val colorRes: Int,
    val action: LocalizedText<Any>,
    val iconSize: Int,
    val textSize: Int,
    val iconPadding: Int,
    val spacing: Int,
    val parameters: Map<String, Any?>?,
    val id: Int,
)

/** The feedback card: its message and button text. */
data class FeedbackAction(val message: LocalizedText<Any>, val buttonText: LocalizedText<String>?)

data class ProgramCard(
    val title: String,
    val safePrice: Int,
    val maxPrice: Int,
    val startDate: String,
    val location: String?,
    val countdown: String?,
    val actions: List<Any>,
    val timeline: List<TimelineItem>,
    val completed: Boolean,
    val headerImage: String?,
)

/** A timeline step's state, with its indicator, colour and icon. */
enum class ProgramStatusKind(val indicatorRes: Int, val colorRes: Int, val iconRes: Int) {
    PENDING(R.drawable.indicator_pending, R.color.status_pending, R.drawable.ic_timeline_status),
    ON_GOING(R.drawable.indicator_ongoing, R.color.status_ongoing, R.drawable.ic_timeline_status),
    COMPLETED(R.drawable.indicator_completed, R.color.status_completed, R.drawable.ic_timeline_status),
}

enum class RepActionType { INSUFFICIENT_MEETING_REP }

sealed class TimelineItem {
    abstract fun viewType(): Int

    data class HeaderItem(val title: CharSequence, val marginTop: Int) : TimelineItem() {
        override fun viewType() = 101
    }

    data class ActionItem(
        val indicatorRes: Int,
        val isSupported: Boolean,
        val statusColor: Int,
        val title: LocalizedText<Any>,
        val time: String?,
        val iconRes: Int,
        val status: LocalizedText<Any>?,
        val action: LocalizedText<ActionType>?,
        val additionalMessage: CharSequence?,
    ) : TimelineItem() {
        override fun viewType() = 102
    }
}
