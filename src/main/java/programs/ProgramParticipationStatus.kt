package programs

import copies.CopyText

/** A participant's status in a program; the cancelled ones are also texts. */
enum class ProgramParticipationStatus : CopyText { Attended, Unattended, Unaccepted, ParticipantCancelled, AdminCancelled }
