/*
 * Defines the listing's screen states and row models, and turns the server's ScheduleEntry list
 * into rows. toScheduleItems groups entries by day in the order each day first appears, and puts a
 * SectionHeader with that day's first date before each group. For example, entries A1, B1, A2
 * become Header(A), A1, A2, Header(B), B1. Each entry is mapped by its kind string to one
 * ScheduleItem subclass, and each subclass returns a distinct viewType number. Rows that implement
 * ScheduleData carry the id that ScheduleDetailsParcelHolder turns into a details route, and
 * RetryAction reloads through the fragment's view model.
 */
package app.schedule.list

import app.common.ui.Wrapper
import app.navigation.Route
import app.navigation.Screen
import app.schedule.ScheduleEntry
import app.schedule.ScheduleStatus
import app.schedule.ScheduleTag
import app.ui.BaseFragment
import app.ui.ErrorState
import scheduledata.ListingArgs
import com.shoptalk.eu.mobile.R
import diff.DiffCallback
import io.reactivex.rxjava3.core.Observable
import scheduledata.ScheduleDetailsArgs

/**
 * Loading is the initial state and is set again by start. Empty means the page came back with no
 * items, Error wraps the message of an IOException, and Success holds the rows already grouped
 * with their headers.
 */
sealed class ScheduleListState {
    data object Loading : ScheduleListState()
    data object Empty : ScheduleListState()
    data class Error(val error: ErrorState) : ScheduleListState()
    data class Success(val schedules: List<ScheduleItem>) : ScheduleListState()
}

/** [isApplied]: the listing has filters to offer; [count]: how many are chosen. */
data class ScheduleFilterState(val isApplied: Boolean, val count: Int)

/** A row that opens the schedule details. */
interface ScheduleData {
    val id: Long
    val brandName: String?
}

/**
 * Holds the entry's participants list unchanged, with its element type unchecked.
 */
class TabletalkParticipantDetail(val participants: List<*>)

/**
 * isHeader is true only for SectionHeader, because every other subclass uses the default false.
 */
sealed class ScheduleItem(val isHeader: Boolean = false) {
    abstract fun viewType(): Int

    data class SectionHeader(val sectionHeader: CharSequence) : ScheduleItem(true) {
        override fun viewType() = 100
    }

    /**
     * Also the fallback row, because toItem builds it for any kind it does not match, including
     * unknown ones.
     */
    data class IndividualMeeting(
        override val id: Long, override val brandName: String?, val location: String?, val time: String, val date: String?,
        val scheduleStatus: ScheduleStatus, val name: String?, val position: String?, val companyName: String?,
        val description: String?, val programTypeBackgroundRes: Int?, val isAssociateCalendar: Boolean,
        val associateAddedBy: String?, val showNoShowLabel: Boolean, val programTypeIconRes: Int, val subType: Wrapper<ScheduleTag>?,
    ) : ScheduleItem(), ScheduleData {
        override fun viewType() = 101
    }

    data class Tabletalk(
        override val id: Long, override val brandName: String?, val location: String?, val time: String, val date: String?,
        val scheduleStatus: ScheduleStatus, val tabletalkParticipantDetail: TabletalkParticipantDetail,
        val tabletalkTopic: String?, val programTypeIconRes: Int, val tabletalkSubType: Wrapper<ScheduleTag>?,
    ) : ScheduleItem(), ScheduleData {
        override fun viewType() = 102
    }

    /**
     * isAssociateCalendar is not read from the server. toItem derives it as associateAddedBy !=
     * null, so the two fields always agree.
     */
    data class OrganisationMeeting(
        override val id: Long, override val brandName: String?, val name: String?, val isConflicting: Boolean,
        val location: String?, val time: String, val date: String?, val scheduleStatus: ScheduleStatus,
        val programTypeBackgroundRes: Int?, val isAssociateCalendar: Boolean, val associateAddedBy: String?,
        val showNoShowLabel: Boolean, val programTypeIconRes: Int, val meetingSubType: Wrapper<ScheduleTag>?,
    ) : ScheduleItem(), ScheduleData {
        override fun viewType() = 103
    }

    data class Activity(
        override val id: Long, override val brandName: String?, val programTypeIconRes: Int, val location: String?,
        val time: String, val date: String?, val scheduleStatus: ScheduleStatus, val title: String?, val sponsorName: String?,
    ) : ScheduleItem(), ScheduleData {
        override fun viewType() = 105
    }

    /**
     * Does not implement ScheduleData, so it has no id or brand name.
     */
    data class OrgAdmin(val time: String, val date: String?, val name: String?, val position: String?, val companyName: String?) :
        ScheduleItem() {
        override fun viewType() = 106
    }
}

class ScheduleItemDiff : DiffCallback<ScheduleItem>()

/** The taps of one row holder, as adapter positions. */
sealed class ScheduleItemClick(val clicks: Observable<Int>) {
    /**
     * Meeting and OrgAdmin give the two row-holder kinds separate streams of adapter positions.
     */
    class Meeting(clicks: Observable<Int>) : ScheduleItemClick(clicks)
    class OrgAdmin(clicks: Observable<Int>) : ScheduleItemClick(clicks)
}

/** The server's entries as rows, each day under its header. */
fun List<ScheduleEntry>.toScheduleItems(): List<ScheduleItem> = groupBy { it.day }.values.flatMap { day ->
    listOf(ScheduleItem.SectionHeader(day.first().date)) + day.map { it.toItem() }
}

private fun ScheduleEntry.toItem(): ScheduleItem {
    val status = ScheduleStatus.of(status)
    // The tag is wrapped only when ScheduleTag.of returns a value. Otherwise the row's subtype is
    // null.
    val tag = ScheduleTag.of(tag)?.let { Wrapper(it) }
    // The kind strings are matched exactly and case-sensitively. Any other value, including a
    // misspelt one, falls to the else branch.
    return when (kind) {
        "ORGANISATION_MEETING" -> ScheduleItem.OrganisationMeeting(
            id, brandName, name, conflicting, location, time, date, status, R.drawable.bg_program_organisation,
            associateAddedBy != null, associateAddedBy, noShow, R.drawable.ic_program_meeting, tag,
        )
        "TABLETALK" -> ScheduleItem.Tabletalk(
            id, brandName, location, time, date, status, TabletalkParticipantDetail(participants), topic,
            R.drawable.ic_program_tabletalk, tag,
        )
        "ACTIVITY" -> ScheduleItem.Activity(id, brandName, R.drawable.ic_program_activity, location, time, date, status, title, sponsor)
        "ORG_ADMIN" -> ScheduleItem.OrgAdmin(time, date, name, position, company)
        else -> ScheduleItem.IndividualMeeting(
            id, brandName, location, time, date, status, name, position, company, representative,
            R.drawable.bg_program_meeting, associateAddedBy != null, associateAddedBy, noShow, R.drawable.ic_program_meeting, tag,
        )
    }
}

/** The route to the details of a listed entry. */
class ScheduleDetailsParcelHolder(val listingArgs: ListingArgs, brandId: String?, scheduleId: Long) {
    /**
     * The route is built once, at construction, from the scheduleId and brandId, with null as the
     * third argument.
     */
    val navigationKey = Route(Screen.SCHEDULE_DETAILS, ScheduleDetailsArgs(scheduleId, brandId, null))
}

/** Opens [route] with the app's route handler (the handler puts it on the back stack). */
fun browse(route: Route, fragment: BaseFragment, @Suppress("UNUSED_PARAMETER") addToBackStack: Boolean) =
    fragment.activitiesRouteHandler.navigate(fragment.requireActivity(), route)

/** Loads the listing again after an error. */
class RetryAction(private val fragment: ScheduleListingFragment) : () -> Unit {
    // start sets the state to Loading before reloading, so the list is replaced by the loading
    // state.
    override fun invoke() = fragment.viewModel.start()
}
