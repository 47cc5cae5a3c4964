package model

import activity.selection.Activity

/** An activity card of the selection list, made from its [activity]. */
data class ActivityItem(
    val activity: Activity,
    val name: String,
    val description: String?,
    val location: String?,
    val sponsor: String?,
    val plusCount: String?,
    val date: String,
    val time: String,
    val imageUrl: String?,
    val buttonText: String,
    val interested: Boolean,
)

/** A row of the time-slot list: a date, or a slot of that date. */
sealed class TimeSlotItem {
    abstract fun viewType(): Int

    data class Header(val text: String) : TimeSlotItem() {
        override fun viewType() = 101
    }

    data class Slot(val id: Long, val text: String, val selected: Boolean) : TimeSlotItem() {
        override fun viewType() = 102
    }
}
