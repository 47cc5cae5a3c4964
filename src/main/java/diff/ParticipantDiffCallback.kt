/*
 * Matches participant rows by participant id, so a row whose data changed updates in place.
 */
package diff

import ui.participants.ParticipantItem

class ParticipantDiffCallback : DiffCallback<ParticipantItem>() {
    override fun areItemsTheSame(oldItem: ParticipantItem, newItem: ParticipantItem) = oldItem.participant.id == newItem.participant.id
}
