package app.navigation

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** Opens the activities of the program [activityId]. */
@Parcelize
data class ActivityListArgs(val activityId: Long) : ScreenArgs
