package scheduledata

import app.args.ScreenArgs
import kotlinx.parcelize.Parcelize

/** The schedule entry that the details screen opens with. */
@Parcelize
data class ScheduleDetailsArgs(val scheduleId: Long, val brandId: String?, val title: String?) : ScreenArgs

/** Copy keys of the schedule details. */
enum class ScheduleCopyKey {
    RESCHEDULE_OR_CANCEL,
    INSTRUCTIONS_HEADER,
    NOT_ATTENDING_ACTIVITY_CONFIRMATION,
    REMIND_CONFIRMATION,
    NOT_ATTENDING,
    PARTICIPANTS,
    QUESTIONS,
    NOTE,
    ADD_NOTE,
    ADD_PARTICIPANT,
    CHANGE_TIME_SLOT,
    REMINDER_SENT,
    MARK_NO_SHOW,
}
