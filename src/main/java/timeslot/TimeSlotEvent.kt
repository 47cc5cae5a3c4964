package timeslot

import app.schedule.TimeSlot

/** A tap in a list of time slots. */
sealed class TimeSlotEvent {
    data class SlotClicked(val slot: TimeSlot) : TimeSlotEvent()
}
