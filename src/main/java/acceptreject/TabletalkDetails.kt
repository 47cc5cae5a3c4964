package acceptreject

import io.reactivex.rxjava3.functions.Consumer
import androidx.lifecycle.ViewModelProvider
import ui.participants.Participant
import ui.participants.ParticipantClick
import ui.participants.ParticipantItem

/** A section of the tabletalk details. */
sealed class UiItem {
    data class SuggestedQuestions(val questions: List<String>) : UiItem()
    data class TentativeParticipants(val participants: List<ParticipantItem>) : UiItem()
}

/** A tabletalk as the server sends it. */
data class Tabletalk(val questions: List<String>, val participants: List<Participant>)

enum class TabletalkCopyKey { NEEDS_ASSISTANCE_HINT, DIETARY_HINT }

/** Hands the taps in the participant list to the fragment's view model. */
class TentativeCallback(private val fragment: AcceptRejectTabletalkDetailsFragment) : Consumer<ParticipantClick> {
    override fun accept(click: ParticipantClick) =
        ViewModelProvider(fragment)[TabletalkDetailsViewModel::class.java].onParticipantSelected(click)
}
