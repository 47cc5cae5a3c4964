package feedback.form

import com.norrovan.feedback.ui.host.MeetingParticipant
import databinding.ParticipantBinding

/** Shows the meeting partner: name and company. */
fun ParticipantBinding.bind(participant: MeetingParticipant) {
    tvParticipantName.text = participant.name
    tvParticipantCompany.text = participant.company
}
