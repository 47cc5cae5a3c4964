/*
 * Loads one tabletalk by request id and publishes it as two UI sections: the suggested questions
 * and the tentative participants. Each host action on a participant is sent as a POST, and the
 * tabletalk in the response replaces the one on screen. start fixes the server path once; load,
 * onParticipantSelected, loadCandidates and addParticipant all build on that path, so start has to
 * come first. The last loaded participants are kept so that click positions map to people. An
 * IOException becomes a FragmentActionEvent.Error on actions; the load error carries a retry that
 * loads again.
 */
package acceptreject

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.copies.CopyTextKey
import app.acceptreject.TabletalkDetailsArgs
import app.inject.AppGraph
import app.uiactions.FragmentActionEvent
import com.jakewharton.rxrelay3.PublishRelay
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import participants.CandidateOrg
import participants.ListItem
import participants.toListItems
import programs.ProgramParticipationStatus
import ui.participants.Participant
import ui.participants.ParticipantClick
import java.io.IOException

/**
 * A tabletalk's suggested questions and participants from the server, and what its host does with
 * the participants: check in, notify, remove, revoke, resend the invitation, add from the candidates.
 */
class TabletalkDetailsViewModel(graph: AppGraph) : ViewModel() {
    private val api = graph.api
    private val copies = graph.uiCopiesProvider
    /**
     * Stays empty until start, and doubles as the flag that start has already run.
     */
    private var path = ""
    private var participants = emptyList<Participant>()
    val items = MutableStateFlow<List<UiItem>?>(null)
    /** Position, html text and the id of the row's icon that a tooltip points at. */
    val tooltips = MutableSharedFlow<Triple<Int, String, Int>>(extraBufferCapacity = 1)
    val candidates = MutableStateFlow<List<ListItem>>(emptyList())
    val actions: PublishRelay<FragmentActionEvent> = PublishRelay.create()

    fun start(args: TabletalkDetailsArgs) {
        // A second start, for example after the view is recreated, keeps the loaded state instead
        // of reloading.
        if (path.isNotEmpty()) return
        path = "acceptreject/tabletalks/${args.requestId}"
        load()
    }

    private fun load(): Job = show { api.get(path) }

    /**
     * Runs any call that returns a whole Tabletalk and replaces both sections with its result.
     * Only IOException is caught.
     */
    private fun show(call: suspend () -> Tabletalk): Job = viewModelScope.launch {
        try {
            val tabletalk = call()
            // Kept so that click positions index the same list the rows were built from.
            participants = tabletalk.participants
            items.value = listOf(UiItem.SuggestedQuestions(tabletalk.questions), UiItem.TentativeParticipants(participants.map { it.item() }))
        } catch (e: IOException) {
            actions.accept(FragmentActionEvent.Error(e.message.orEmpty(), copies.getCopy(CopyTextKey.RETRY)) { load() })
        }
    }

    /** Checking a participant in points at their needs, if any. */
    fun onParticipantSelected(click: ParticipantClick) {
        // click.position indexes the participants of the last successful load.
        val participant = participants[click.position]
        val action = when (click) {
            is ParticipantClick.Row -> "check-in"
            is ParticipantClick.Notify -> "notify"
            is ParticipantClick.Remove -> "remove"
            is ParticipantClick.Revoke -> "revoke"
            is ParticipantClick.ResendInvite -> "resend-invite"
        }
        // Only a check-in of an Unattended participant gets a tooltip, and accessibility needs win
        // over dietary info: a participant with both gets only the assistance hint, pointing at
        // ivAccessibilityInfo. tryEmit does not suspend, so with a buffer of one a tooltip can be
        // dropped if the collector is behind.
        if (click is ParticipantClick.Row && participant.status == ProgramParticipationStatus.Unattended) {
            when {
                participant.hasAccessibilityNeeds -> copies.getCopy(TabletalkCopyKey.NEEDS_ASSISTANCE_HINT, participant.name) to R.id.ivAccessibilityInfo
                participant.dietaryInfo.isNotEmpty() -> copies.getCopy(TabletalkCopyKey.DIETARY_HINT, participant.name, participant.dietaryInfo) to R.id.ivDietaryInfo
                else -> null
            }?.let { (text, icon) -> tooltips.tryEmit(Triple(click.position, text, icon)) }
        }
        // Every click, with or without a tooltip, posts its action. The response tabletalk is then
        // shown.
        show { api.send("POST", "$path/participants/${participant.id}/$action", null) }
    }

    fun loadCandidates() = viewModelScope.launch {
        try {
            // Unlike load, a failure here is reported without a retry action.
            candidates.value = api.get<List<CandidateOrg>>("$path/candidates").toListItems()
        } catch (e: IOException) {
            actions.accept(FragmentActionEvent.Error(e.message.orEmpty()))
        }
    }

    /**
     * Posts the candidate's id to the participants path, and the returned tabletalk replaces the
     * one shown.
     */
    fun addParticipant(candidate: ListItem.ParticipantItem) = show { api.send("POST", "$path/participants", mapOf("candidateId" to candidate.id)) }
}
