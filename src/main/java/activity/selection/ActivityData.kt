/*
 * Models a program's activities and their time slots, plus a repository that reads and changes
 * them through ApiClient. select, remove and checkIn each pass through change, which emits on
 * changes only after the server call has returned. Observers therefore hear of successful changes
 * only. The file also holds small click types and no-argument actions that the time-slot screen
 * wires to its buttons.
 */
package activity.selection

import app.network.ApiClient
import app.ui.Colleague
import assets.AssetItem
import com.norrovan.dashboard.data.Image
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** A program's activity as the server shows it to the signed-in user (checkIn: NOT_STARTED, OPEN, DONE or none). */
data class Activity(
    val id: Long,
    val name: String,
    val description: String?,
    val location: String?,
    val sponsoredBy: String?,
    val instructions: String?,
    val bannerImage: Image?,
    val timeSlotInfo: String?,
    val checkIn: String?,
    val timeSlots: List<ActivitySlot>,
    val agreementRequired: Boolean = false,
    val elapsed: Boolean = false,
    val colleagues: List<Colleague> = emptyList(),
    val assets: List<AssetItem> = emptyList(),
    val selectedSlotId: Long?,
    val agreed: Boolean,
)

data class ActivitySlot(val id: Long, val date: String, val time: String, val full: Boolean)

data class ActivityPage(val note: String?, val activities: List<Activity>)

/** The activities on the server; [changes] tells when a selection or check-in changed. */
class ActivityRepository(private val api: ApiClient) {
    /**
     * A buffer of one lets emit return without waiting for a slow collector. With no replay, a
     * signal sent while nobody collects is lost.
     */
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> get() = changed

    suspend fun page(programId: Long): ActivityPage = api.get("programs/$programId/activities")

    suspend fun activity(id: Long): Activity = api.get("activities/$id")

    /**
     * Sends the slot and the agreement flag in one PUT and returns the activity as the server now
     * has it.
     */
    suspend fun select(id: Long, slotId: Long, agreed: Boolean): Activity =
        change { api.send("PUT", "activities/$id/selection", mapOf("slotId" to slotId, "agreed" to agreed)) }

    suspend fun remove(id: Long): Activity = change { api.send("DELETE", "activities/$id/selection", null) }

    suspend fun checkIn(id: Long): Activity = change { api.send("POST", "activities/$id/check-in", null) }

    /**
     * If call throws, also is never reached, so a failed request signals no change.
     */
    private suspend fun <T> change(call: suspend () -> T): T = call().also { changed.emit(Unit) }
}

sealed class ActivityClick {
    data class Interested(val position: Int) : ActivityClick()
}

sealed class TimeSlotClick {
    data class Slot(val position: Int) : TimeSlotClick()
}

/** Leaves the time-slot screen without saving. */
class DiscardChangesAction(private val fragment: AssociatedProgramTimeSlotSelectorFragment) : () -> Unit {
    /**
     * Closing the screen is the whole discard; nothing is sent to the server.
     */
    override fun invoke() = fragment.closeScreen()
}

/**
 * Does nothing, for buttons that should only dismiss their dialog.
 */
object DismissAction : () -> Unit {
    override fun invoke() = Unit
}

class RemoveActivityAction(private val fragment: AssociatedProgramTimeSlotSelectorFragment) : () -> Unit {
    /**
     * Passes the confirmed removal to the fragment's view model.
     */
    override fun invoke() = fragment.viewModel.onRemoveConfirmed()
}
