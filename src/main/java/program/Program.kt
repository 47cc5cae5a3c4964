package program

/** A participant's role in a timeline step; some steps are done on the desktop site only. */
enum class ParticipantRole(val supportedOnMobile: Boolean = true) {
    PARTICIPANT,
    MEETING_ORGANIZATION_ADMIN_PARTICIPANT,
    ORGANIZATION_ADMIN(false),
}

enum class ProgramState { ACTIVE, COMPLETED }

/** The registration's standing in a program. */
enum class ProgramStatus(val surcharge: Int = 0) { REGISTERED, WAITLISTED(50), UNKNOWN }

enum class ProgramType(val price: Int) { IN_PERSON(250), HYBRID(150), VIRTUAL(0) }
