package app.acceptreject

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** The listing screen's arguments: which requests it lists. */
@Parcelize
data class AcceptRejectArgs(val listingType: ListingType) : ScreenArgs

/** The kinds of request listing, with their title and whether all can be accepted at once. */
enum class ListingType(val title: AcceptRejectCopyKey, val isAcceptAllAvailable: Boolean) {
    MEETING_REQUESTS(AcceptRejectCopyKey.MEETING_REQUESTS, true),
    TABLETALK_REQUESTS(AcceptRejectCopyKey.TABLETALK_REQUESTS, false),
}

/** The tabletalk details dialog's arguments: the tabletalk request. */
@Parcelize
data class TabletalkDetailsArgs(val requestId: Long) : ScreenArgs

enum class AcceptRejectCopyKey {
    MEETING_REQUESTS,
    TABLETALK_REQUESTS,
    COLLEAGUE_REMOVE_CONFIRMATION,
    REJECT,
    REASON,
    REJECT_REASON_TITLE,
    REJECT_NOT_ALLOWED,
    ACCEPT_ALL_CONFIRMATION,
    ACCEPT_ALL_CONFIRMATION_FOR_COLLEAGUES,
    ACCEPT_ALL_WITH_COLLEAGUES,
    PENDING_ACTIONS,
    COMPLETED_ACTIONS,
}
