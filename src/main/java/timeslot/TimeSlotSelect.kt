/*
 * Holds the time-slot selection screen's contract and its view model. The view model loads the
 * activity once in start and keeps the picked slot and agreement in fields seeded from the loaded
 * activity. After each change, publish rebuilds a single Content state in a StateFlow. One-shot
 * outcomes (back navigation, unsaved-changes prompt, error text, image taps) go out through shared
 * flows, and loading flags go through an Rx relay. Server calls run in viewModelScope through
 * call, which wraps them in Loading(true) and Loading(false) and turns an IOException into an
 * error message.
 */
package timeslot

import activity.selection.Activity
import activity.selection.ActivityRepository
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.copies.UiCopyKey
import app.inject.AppGraph
import app.uiactions.FragmentActionEvent
import assets.AssetItem
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import model.TimeSlotItem
import navigation.TimeSlotSelectArgs
import java.io.IOException

object TimeSlotSelectContract {
    class Factory(private val graph: AppGraph) {
        fun create(args: TimeSlotSelectArgs) = TimeSlotSelectViewModel(graph, args)
    }

    sealed class State {
        object Loading : State()

        data class Content(
            val activity: Activity,
            val isAgreementChecked: Boolean,
            val assets: List<AssetItem>,
            val timeSlotSubLabel: CharSequence?,
            val timeSlots: List<TimeSlotItem>,
            val isRemoveVisible: Boolean,
            val doneButtonState: DoneButtonState,
        ) : State()
    }

    sealed class DoneButtonState {
        object Hidden : DoneButtonState()
        data class Enabled(val label: Any) : DoneButtonState()
        data class Disabled(val label: Any) : DoneButtonState()
    }
}

/** An activity's details and time slots; Done saves the picked slot and agreement, and is enabled while they differ from the saved ones. */
class TimeSlotSelectViewModel(graph: AppGraph, private val args: TimeSlotSelectArgs) : ViewModel() {
    private val repository = graph.service(ActivityRepository::class.java) as ActivityRepository
    private val context = graph.context
    private var activity: Activity? = null
    private var slotId: Long? = null
    private var agreed = false

    private val content = MutableStateFlow<TimeSlotSelectContract.State>(TimeSlotSelectContract.State.Loading)
    val state: Flow<TimeSlotSelectContract.State> = content
    val navigateBack = events<Unit>()
    val unsavedChangesConfirmation = events<Unit>()
    val agreementRequiredVisibility = MutableStateFlow(false)
    val errorMessages = events<String>()
    val imageClicks = events<String>()
    private val actions = PublishRelay.create<FragmentActionEvent>()
    val actionUiEvents: Observable<FragmentActionEvent> = actions

    fun start() {
        // The activity-null guard stops a second start from reloading and resetting the user's
        // picks. A failed load leaves activity null, so the next start tries again.
        if (activity == null) call { show(repository.activity(args.selection.activity.id)) }
    }

    fun onTimeSlotClicked(item: TimeSlotItem) {
        // activity?.elapsed != false is true both when nothing is loaded and when the activity has
        // elapsed, so only slot rows of a loaded, running activity take a tap; header rows are
        // ignored.
        if (item !is TimeSlotItem.Slot || activity?.elapsed != false) return
        slotId = item.id
        publish()
    }

    fun onAgreementClicked(checked: Boolean) {
        agreed = checked
        // Unchecking never shows the warning again; only onDoneClicked raises it.
        if (checked) agreementRequiredVisibility.value = false
        publish()
    }

    fun onDoneClicked() {
        val shown = activity ?: return
        val slot = slotId ?: return
        // When agreement is required but not given, no request is made and only the warning flag
        // turns on.
        if (shown.agreementRequired && !agreed) {
            agreementRequiredVisibility.value = true
            return
        }
        call {
            repository.select(shown.id, slot, agreed)
            // navigateBack is emitted only after select returns; an IOException skips it and goes
            // to errorMessages instead.
            navigateBack.emit(Unit)
        }
    }

    fun onRemoveConfirmed() {
        val shown = activity ?: return
        call {
            repository.remove(shown.id)
            navigateBack.emit(Unit)
        }
    }

    fun onBackClicked() {
        // tryEmit needs no coroutine, so a plain click handler can call it. It uses the flow's one
        // extra buffer slot.
        if (changed()) unsavedChangesConfirmation.tryEmit(Unit) else navigateBack.tryEmit(Unit)
    }

    fun onAssetClicked(asset: AssetItem) {
        // IMAGE assets are handed to the screen to show; every other type opens its URL with
        // ACTION_VIEW from the graph's context.
        if (asset.type == "IMAGE") imageClicks.tryEmit(asset.url)
        else context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(asset.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /**
     * True only once loaded and when the slot or agreement differs from the saved values. For
     * example, with saved slot 7 and agreed false, picking 9 gives true, and picking 7 again gives
     * false.
     */
    private fun changed() = activity.let { it != null && (slotId != it.selectedSlotId || agreed != it.agreed) }

    private fun show(loaded: Activity) {
        activity = loaded
        slotId = loaded.selectedSlotId
        agreed = loaded.agreed
        publish()
    }

    private fun publish() {
        val shown = activity ?: return
        // groupBy keeps the order in which dates first appear. For example, slots dated Mon, Tue,
        // Mon give Header(Mon), both Mon slots, Header(Tue), then the Tue slot. A slot is marked
        // selected when its id equals slotId.
        val slots = shown.timeSlots.groupBy { it.date }.flatMap { (date, slots) ->
            listOf(TimeSlotItem.Header(date)) + slots.map { TimeSlotItem.Slot(it.id, it.time, it.id == slotId) }
        }
        // An elapsed activity hides Done. Otherwise Done is enabled only when a slot is picked and
        // something differs from the saved state, and disabled in every other case.
        val done = when {
            shown.elapsed -> TimeSlotSelectContract.DoneButtonState.Hidden
            slotId != null && changed() -> TimeSlotSelectContract.DoneButtonState.Enabled(UiCopyKey.DONE)
            else -> TimeSlotSelectContract.DoneButtonState.Disabled(UiCopyKey.DONE)
        }
        // Remove visibility reads the saved selectedSlotId, not the current pick, so it shows only
        // when a slot is already stored and the activity has not elapsed.
        content.value = TimeSlotSelectContract.State.Content(
            shown, agreed, shown.assets, shown.timeSlotInfo, slots, shown.selectedSlotId != null && !shown.elapsed, done,
        )
    }

    /**
     * No replay and one extra buffer slot.
     */
    private fun <T> events() = MutableSharedFlow<T>(extraBufferCapacity = 1)

    /**
     * Loading(false) follows both success and an IOException. Any other exception escapes before
     * it is sent.
     */
    private fun call(block: suspend () -> Unit) {
        viewModelScope.launch {
            actions.accept(FragmentActionEvent.Loading(true))
            try {
                block()
            } catch (e: IOException) {
                errorMessages.emit(e.message.orEmpty())
            }
            actions.accept(FragmentActionEvent.Loading(false))
        }
    }
}
