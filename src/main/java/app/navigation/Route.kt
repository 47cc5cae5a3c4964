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
}
