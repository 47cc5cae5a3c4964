package checkin

import copies.CopyText

/** Texts of the participant list's statuses and actions. */
enum class CheckInStatus : CopyText {
    NOTIFIED, NOTIFY, NEED_ASSISTANCE, ATTENDED, CHECKED_IN, NOT_ATTENDED, CHECK_IN, SCHEDULED, INVITED_FILTER, INVITE_SENT, RESEND_INVITE,
}
