/*
 * Wraps the schedule endpoints: fetching a page or one entry, plus actions on an entry's note,
 * time slot, attendance and participants. Actions that change the schedule go through change,
 * which emits on changes only after the call returns, so collectors can refresh. The flow has no
 * replay, so a collector hears only changes made after it starts.
 */
package app.schedule

import app.network.ApiClient
import scheduledata.ScheduleType
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import java.net.URLEncoder

data class ScheduleParticipant(
    val id: Long,
    val name: String,
    val position: String? = null,
    val company: String? = null,
    val email: String? = null,
    val link: String? = null,
    val reminded: Boolean = false,
    val noShow: Boolean = false,
)

data class TimeSlot(val id: Long, val label: String, val selected: Boolean = false, val taken: Boolean = false)

/** An entry of the schedule as the server shows it (its day, time and status worked out). */
data class ScheduleEntry(
    val id: Long,
    val kind: String,
    val day: String,
    val date: String,
    val time: String,
    val status: String,
    val location: String? = null,
    val name: String? = null,
    val position: String? = null,
    val company: String? = null,
    val representative: String? = null,
    val brandName: String? = null,
    val title: String? = null,
    val sponsor: String? = null,
    val topic: String? = null,
    val tag: String? = null,
    val conflicting: Boolean = false,
    val associateAddedBy: String? = null,
    val noShow: Boolean = false,
    val note: String? = null,
    val editUrl: String? = null,
    val description: String? = null,
    val instructions: String? = null,
    val questions: List<String> = emptyList(),
    val participants: List<ScheduleParticipant> = emptyList(),
    val timeSlots: List<TimeSlot> = emptyList(),
)

data class SchedulePage(val filters: List<String>, val items: List<ScheduleEntry>)

/** The signed-in user's schedule on the server; [changes] tells when an action changed it. */
class ScheduleRepository(private val api: ApiClient) {
    /**
     * The one-slot buffer lets emit return without waiting for a collector while the slot is free.
     */
    private val changed = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val changes: SharedFlow<Unit> get() = changed

    /**
     * Only the search text is URL-encoded; filters are joined raw. For example, search 'a b' with
     * filters X and Y gives search=a+b&types=X,Y. No filters gives an empty types value.
     */
    suspend fun page(type: ScheduleType, search: String, filters: Set<String>): SchedulePage =
        api.get("schedule?type=$type&search=${URLEncoder.encode(search, "UTF-8")}&types=${filters.joinToString(",")}")

    suspend fun entry(id: Long): ScheduleEntry = api.get("schedule/$id")

    suspend fun saveNote(id: Long, note: String): ScheduleEntry = change { api.send("PUT", "schedule/$id/note", mapOf("note" to note)) }

    suspend fun pickSlot(id: Long, slot: TimeSlot): ScheduleEntry =
        change { api.send("POST", "schedule/$id/timeslot", mapOf("slotId" to slot.id)) }

    /**
     * The server reply is discarded; only the change signal matters.
     */
    suspend fun notAttending(id: Long) {
        change { api.send<Map<String, Any>>("POST", "schedule/$id/not-attending", null) }
    }

    /**
     * Not wrapped in change, so a reminder sends no change signal.
     */
    suspend fun remind(id: Long, participantId: Long): ScheduleParticipant =
        api.send("POST", "schedule/$id/participants/$participantId/remind", null)

    suspend fun noShow(id: Long, participantId: Long): ScheduleEntry =
        change { api.send("POST", "schedule/$id/participants/$participantId/no-show", null) }

    suspend fun addParticipant(id: Long): ScheduleEntry = change { api.send("POST", "schedule/$id/participants", null) }

    /**
     * If the call throws, also is never reached and nothing is emitted.
     */
    private suspend fun <T> change(call: suspend () -> T): T = call().also { changed.emit(Unit) }
}
