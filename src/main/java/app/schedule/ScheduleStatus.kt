package app.schedule

/** Where an entry stands at the server's time: over, going on, the next one, or later. */
sealed class ScheduleStatus {
    data object Ended : ScheduleStatus()
    data object Live : ScheduleStatus()
    data object Next : ScheduleStatus()
    data object Upcoming : ScheduleStatus()

    companion object {
        fun of(name: String?): ScheduleStatus = when (name) {
            "ENDED" -> Ended
            "LIVE" -> Live
            "NEXT" -> Next
            else -> Upcoming
        }
    }
}
