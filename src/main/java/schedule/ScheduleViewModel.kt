/*
 * Loads one schedule entry by id and keeps it as the state behind the details screen. init stores
 * the id and loads; each later change goes through change(), which calls the repository and passes
 * any entry the server returns to show(). show() emits the entry to detail and subTypeDetail, and
 * for entries that are not activities it also emits to participants. One-off requests to the
 * screen go out on Rx relays or on buffered shared flows, while the detail flows replay their last
 * value.
 */
package schedule

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.common.ui.Wrapper
import app.inject.AppGraph
import app.schedule.ScheduleEntry
import app.schedule.ScheduleRepository
import app.schedule.ScheduleTag
import app.schedule.TimeSlot
import app.ui.ErrorState
import app.uiactions.FragmentActionEvent
import com.jakewharton.rxrelay3.PublishRelay
import com.shoptalk.eu.mobile.R
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import participant.ParticipantDetails
import scheduledata.ScheduleCopyKey
import scheduledata.ScheduleDetailsArgs
import java.io.IOException

/** What the details show: the entry, and whether its time slots are open. */
data class ScheduleDetail(val entry: ScheduleEntry, val slotsOpen: Boolean)

/** A tooltip over the view [imageId] of participant row [position]. */
data class Tooltip(val position: Int, val message: String, val imageId: Int)

/** The schedule details: the entry from the server and what the user does with it. */
class ScheduleViewModel(graph: AppGraph) : ViewModel() {
    private val repository = graph.service(ScheduleRepository::class.java) as ScheduleRepository
    private val copies = graph.uiCopiesProvider
    private var id = 0L
    /**
     * slotsOpen is kept apart from the entry so that reloads and changes keep the list open or
     * closed as the user left it. Picking a slot is the exception, because it closes the list.
     */
    private var slotsOpen = false
    /**
     * entry stays null until the first show(), and the handlers that read it do nothing before
     * then.
     */
    private var entry: ScheduleEntry? = null

    private val actions = PublishRelay.create<FragmentActionEvent>()
    val actionUiStates: Observable<FragmentActionEvent> = actions
    private val notAttending = PublishRelay.create<Unit>()
    val notAttendingConfirmation: Observable<Unit> = notAttending
    private val details = PublishRelay.create<ParticipantDetails>()
    val participantDetails: Observable<ParticipantDetails> = details
    private val remind = PublishRelay.create<Pair<Long, String>>()
    val remindConfirmation: Observable<Pair<Long, String>> = remind

    /**
     * With replay = 1, a collector that subscribes later, such as a recreated view, receives the
     * last value at once.
     */
    val detail = MutableSharedFlow<ScheduleDetail>(replay = 1)
    val subTypeDetail = MutableSharedFlow<Wrapper<ScheduleTag>>(replay = 1)
    val participants = MutableSharedFlow<List<ParticipantItem>>(replay = 1)
    val errorState = MutableSharedFlow<ErrorState?>(replay = 1)
    private val loadingState = MutableStateFlow(false)
    val loading: Flow<Boolean> = loadingState
    /**
     * The one-slot buffer lets tryEmit from non-suspending handlers pass one value on without
     * suspending; if no collector is active, the value is dropped.
     */
    val followUpEmail = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val urlToOpen = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val tooltip = MutableSharedFlow<Tooltip>(extraBufferCapacity = 1)
    val closeScreen = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val noteEditor = MutableSharedFlow<String>(extraBufferCapacity = 1)

    fun init(args: ScheduleDetailsArgs) {
        id = args.scheduleId
        load()
    }

    fun onRetryClicked() = load()

    private fun load() {
        viewModelScope.launch {
            loadingState.value = true
            try {
                show(repository.entry(id))
            } catch (e: IOException) {
                // A 404 from the API emits null instead of an ErrorState; any other IOException
                // emits an ErrorState with its message.
                errorState.emit(if (e is app.network.ApiException && e.code == 404) null else ErrorState(e.message.orEmpty()))
            }
            loadingState.value = false
        }
    }

    private suspend fun show(shown: ScheduleEntry) {
        entry = shown
        detail.emit(ScheduleDetail(shown, slotsOpen))
        ScheduleTag.of(shown.tag)?.let { subTypeDetail.emit(Wrapper(it)) }
        // Activities emit no participant rows, so the participants flow is left as it was.
        if (shown.kind != "ACTIVITY") {
            // Participants can be marked as no-show only while the entry is ENDED or LIVE, and
            // only if they are not marked yet. For example, a LIVE entry with one marked and one
            // unmarked participant gives Row(false), Row(true), then Add.
            val started = shown.status == "ENDED" || shown.status == "LIVE"
            participants.emit(shown.participants.map { ParticipantItem.Row(it, started && !it.noShow) } + ParticipantItem.Add)
        }
    }

    /** Runs a change on the server and shows the entry it answers with, or the server's error. */
    private fun change(call: suspend () -> ScheduleEntry?) {
        viewModelScope.launch {
            try {
                // A null answer, as onNotAttendingConfirmed returns, leaves the shown entry
                // unchanged.
                call()?.let { show(it) }
            } catch (e: IOException) {
                // Failures go to the action relay rather than errorState, so the loaded details
                // stay on screen.
                actions.accept(FragmentActionEvent.Error(e.message.orEmpty()))
            }
        }
    }

    fun onNoteClicked() {
        noteEditor.tryEmit(entry?.note.orEmpty())
    }

    fun onNoteSaved(note: String) = change { repository.saveNote(id, note) }

    fun onTimeSlotsClicked() {
        slotsOpen = !slotsOpen
        entry?.let { detail.tryEmit(ScheduleDetail(it, slotsOpen)) }
    }

    fun onTimeSlotSelected(slot: TimeSlot) {
        // The list is closed before the request so that show() emits the answer with slots closed.
        slotsOpen = false
        change { repository.pickSlot(id, slot) }
    }

    fun onNotAttendingClicked() = notAttending.accept(Unit)

    fun onNotAttendingConfirmed() = change {
        repository.notAttending(id)
        // The screen closes only after the server call returns; an IOException skips this step and
        // reports an error instead.
        closeScreen.emit(Unit)
        null
    }

    fun onEditMeetingClicked() {
        entry?.editUrl?.let { urlToOpen.tryEmit(it) }
    }

    fun onParticipantClicked(participant: app.schedule.ScheduleParticipant) =
        details.accept(ParticipantDetails(participant.name, participant.position, participant.company, participant.email))

    fun onEmailClicked(participantId: Long, participantName: String) {
        participant(participantId)?.email?.let { followUpEmail.tryEmit(it) }
    }

    /** A participant reminded already gets a tooltip on the remind icon instead. */
    fun onRemindClicked(participantId: Long, participantName: String) {
        val participant = participant(participantId) ?: return
        if (participant.reminded) {
            // The tooltip position is the participant's index in the entry, which matches its
            // adapter row because show() keeps the participants in order and puts Add last.
            val position = entry!!.participants.indexOf(participant)
            tooltip.tryEmit(Tooltip(position, copies.getCopy(ScheduleCopyKey.REMINDER_SENT, participantName), R.id.ivRemind))
        } else {
            remind.accept(participantId to participantName)
        }
    }

    fun onRemindConfirmed(pair: Pair<Long, String>) = change {
        repository.remind(id, pair.first)
        actions.accept(FragmentActionEvent.Message(copies.getCopy(ScheduleCopyKey.REMINDER_SENT, pair.second)))
        // The entry is reloaded after the reminder so the reminded flag updates. If the remind
        // call fails, both the message and the reload are skipped.
        repository.entry(id)
    }

    fun onAddParticipantClicked() = change { repository.addParticipant(id) }

    fun onLinkClicked(url: String) {
        urlToOpen.tryEmit(url)
    }

    fun onNoShowClicked(participantId: Long, participantName: String) = change { repository.noShow(id, participantId) }

    private fun participant(participantId: Long) = entry?.participants?.firstOrNull { it.id == participantId }
}
