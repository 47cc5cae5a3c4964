/*
 * Fills the accept/reject row's sub-bindings from request data: the time with its zone, the
 * requester's name, company and position, and a rejected request's reason.
 */
package app.extensions

import app.databinding.ParticipantInfoBinding
import app.databinding.ReasonsContainerBinding
import app.databinding.TimeViewBinding
import app.items.ParticipantItem
import com.norrovan.acceptreject.data.ReasonState
import com.norrovan.acceptreject.data.Requester

fun TimeViewBinding.bindTimeZone(item: ParticipantItem.State) {
    // Time and zone are joined with one space between them.
    tvTime.text = "${item.program.time} ${item.program.timeZone}"
}

fun ParticipantInfoBinding.bindIndividual(person: Requester) {
    tvNamePrimaryParticipant.text = person.displayName()
    tvCompany.text = person.company
    tvPosition.text = person.position
    // Company and position are hidden when they are null or empty, so the row doesn't show blank
    // lines.
    tvCompany.setVisibleOrGone(!person.company.isNullOrEmpty())
    tvPosition.setVisibleOrGone(!person.position.isNullOrEmpty())
}

/** The chosen reason of a rejected request, under its label. */
fun ReasonsContainerBinding.bindReasons(reasons: List<String>, selectedReason: String?, reasonText: String?, reasonState: ReasonState) {
    tvReason.text = "$reasonText: $selectedReason"
    // Shown only when the state is SHOWN and the chosen reason is one of the given reasons, so a
    // null choice stays hidden. The text is set even while hidden.
    root.setVisibleOrGone(reasonState == ReasonState.SHOWN && selectedReason in reasons)
}
