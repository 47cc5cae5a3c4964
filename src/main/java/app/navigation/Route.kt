package app.navigation

import android.os.Parcelable

/** Where a tap leads: a screen, and the arguments it opens with (put under their class name). */
data class Route(val screen: Screen, val args: Parcelable? = null)

/** The app's screens that routes lead to. */
enum class Screen {
    LOGIN,
    DASHBOARD,
    EDIT_EMAIL,
    SCHEDULE_LISTING,
    SCHEDULE_DETAILS,
    ALL_EVENTS,
    SPONSOR_DETAILS,
    MORE,
    PROFILE_PICTURE,
    PRODUCT_LIST,
    ACTIVITY_LIST,
    ACTIVITY_TIME_SLOTS,
    ACCEPT_REJECT,
    SPEAKERS,
    SPEAKER_DETAILS,
    CONTACT_LIST,
    FEEDBACK_FORM,
    SAVED_VIEWS,
    CREATE_SAVED_VIEW,
    PLUGIN_SELECTION,
    REIMBURSEMENT,
    MEETING_SCHEDULING,
    PRODUCT,
    AGENDA,
    SELECT_OPTIONS,
    CHIPS,
}
