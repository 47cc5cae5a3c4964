/*
 * Maps server participants to list rows. Participant.item picks the row type from the kind string:
 * CHECK_IN, INVITEE (with invited and inviteSent), NOTIFIABLE (with notified), and any other
 * value, including the ATTENDEE default, gives an Attendee row. ParticipantItem forwards name, job
 * title, organisation, status, assistance and dietary fields to its participant, so every row type
 * reads them the same way. ParticipantClick carries the tapped row's position.
 */
package ui.participants

import copies.CopyText
import programs.ProgramParticipationStatus

/** A participant as the server sends them; [kind] says which row they get. */
data class Participant(
    val id: Long,
    val name: String,
    val jobTitle: String?,
    val organization: String?,
    val status: ProgramParticipationStatus,
    val kind: String = "ATTENDEE",
    val hasAccessibilityNeeds: Boolean = false,
    val dietaryInfo: String = "",
    val invited: Boolean = false,
    val inviteSent: Boolean = false,
    val notified: Boolean = false,
) {
    /**
     * An unknown kind does not fail; for example, "SPEAKER" becomes an Attendee row.
     */
    fun item(): ParticipantItem = when (kind) {
        "CHECK_IN" -> ParticipantItem.CheckIn(this)
        "INVITEE" -> ParticipantItem.Invitee(this, invited, inviteSent)
        "NOTIFIABLE" -> ParticipantItem.Notifiable(this, notified)
        else -> ParticipantItem.Attendee(this)
    }
}

/**
 * Attendee, CheckIn and Invitee fill this through the organizationName and status they inherit;
 * Notifiable does not implement it.
 */
interface ParticipantPerson {
    fun organizationName(): String?
    fun status(): ProgramParticipationStatus
}

/** A row of the participant list. */
sealed class ParticipantItem {
    abstract val participant: Participant
    val hasAccessibilityNeeds get() = participant.hasAccessibilityNeeds
    val dietaryInfo get() = participant.dietaryInfo

    fun name() = participant.name
    fun jobTitle() = participant.jobTitle
    fun organizationName() = participant.organization
    fun status() = participant.status

    data class Notifiable(override val participant: Participant, val notified: Boolean) : ParticipantItem()
    data class Attendee(override val participant: Participant) : ParticipantItem(), ParticipantPerson
    data class CheckIn(override val participant: Participant) : ParticipantItem(), ParticipantPerson
    data class Invitee(override val participant: Participant, val invited: Boolean, val inviteSent: Boolean) : ParticipantItem(), ParticipantPerson
}

/** A tap in the participant list, with the row's position. */
sealed class ParticipantClick(val position: Int) {
    class Row(position: Int) : ParticipantClick(position)
    class Remove(position: Int) : ParticipantClick(position)
    class Notify(position: Int) : ParticipantClick(position)
    class Revoke(position: Int) : ParticipantClick(position)
    class ResendInvite(position: Int) : ParticipantClick(position)
}

/**
 * Returns the status itself, which compiles only because ProgramParticipationStatus is a CopyText.
 */
object CopyTextFactory {
    fun create(status: ProgramParticipationStatus): CopyText = status
}
