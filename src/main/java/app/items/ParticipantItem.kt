/*
 * Models an accept/reject row as State, which wraps a MeetingRequest with its display flags and
 * reads the request's fields through getters. The subtype tag supplies its own copy key, text
 * colour and background. The getters are computed on each access and are not part of the data
 * class's equality.
 */
package app.items

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import com.norrovan.acceptreject.data.MeetingRequest
import com.shoptalk.eu.mobile.R

/** A row of the accept/reject listing. */
sealed class ParticipantItem {
    /** A request with what its row shows: the colleague section when open, the reason label. */
    data class State(
        val program: MeetingRequest,
        val subType: SubType?,
        val isNoColleagueAvailable: Boolean,
        val shouldShowManageColleague: Boolean,
        val reasonText: String?,
    ) : ParticipantItem() {
        val id get() = program.id
        val isNewMeetingFromDropout get() = program.newFromDropout
        val reasons get() = program.reasons
        val selectedReason get() = program.reason
        /**
         * Status flags compare exact strings, so a status other than these four leaves all four
         * flags false.
         */
        val isConfirmed get() = program.status == "CONFIRMED"
        val isAccepted get() = program.status == "ACCEPTED"
        val isRejected get() = program.status == "REJECTED"
        val isPending get() = program.status == "PENDING"
        val isRejectHidden get() = program.rejectHidden
        val isRejectEnabled get() = program.rejectable
        val isColleagueRequest get() = program.colleague != null
        val isTabletalk get() = program.type == "TABLETALK"
    }
}

data class SubType(val value: MeetingSubType)

/** The tag on a request's time line. */
enum class MeetingSubType(@ColorRes private val color: Int?, @DrawableRes private val background: Int?) {
    /**
     * ONE_TO_ONE has no colour or background, so both getters return null for it.
     */
    ONE_TO_ONE(null, null),
    TABLETALK(R.color.green_130, R.drawable.tabletalk_tag_bg);

    /**
     * For example, TABLETALK gives SUBTYPE_TABLETALK.
     */
    fun copyKey() = "SUBTYPE_$name"

    fun textColorRes() = color

    fun backgroundRes() = background
}
