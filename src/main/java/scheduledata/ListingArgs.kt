package scheduledata

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** Which schedule a listing shows; its title copy has the type's name. */
enum class ScheduleType {
    MY_SCHEDULE;

    fun title(): Any = this
}

@Parcelize
data class ListingArgs(val scheduleType: ScheduleType = ScheduleType.MY_SCHEDULE) : ScreenArgs
