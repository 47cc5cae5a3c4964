/*
 * Holds meeting requests as the server sends them, with the requester, colleague and reason data
 * they carry. A request derives who is asking. When the requester has an organization, it is
 * wrapped as an organisation participation; otherwise the requester itself is wrapped as an
 * individual participation. reasonState decides whether a rejection reason is shown.
 */
package com.norrovan.acceptreject.data

/** A meeting or tabletalk request as the server sends it; [colleague] is set for a colleague's request. */
data class MeetingRequest(
    val id: Long,
    val type: String,
    val subType: String?,
    val title: String,
    val time: String,
    val timeZone: String,
    val location: String?,
    val requester: Requester,
    val status: String,
    val rejectable: Boolean,
    val rejectHidden: Boolean,
    val newFromDropout: Boolean,
    val reasons: List<String>,
    val reason: String?,
    val colleague: Person?,
    val colleagues: List<Colleague>,
) {
    /**
     * Built again on each read, so two reads return different wrapper objects with equal contents.
     */
    val participation: AcceptRejectMeetingProgramParticipation
        get() = requester.organization?.let {
            // For example, a requester whose organization is set yields the organisation variant
            // holding that organization; with organization null, the individual variant holds the
            // requester.
            AcceptRejectMeetingProgramParticipation.AcceptRejectMainProgramOrganizationParticipation(Participation(OrganizationParticipant(it)))
        } ?: AcceptRejectMeetingProgramParticipation.AcceptRejectMainProgramIndividualParticipation(Participation(requester))

    fun currentParticipation() = this

    /**
     * SHOWN only when status is exactly "REJECTED" and reason is non-null; an empty reason string
     * still counts as shown.
     */
    fun reasonState() = if (status == "REJECTED" && reason != null) ReasonState.SHOWN else ReasonState.HIDDEN
}

data class RequestList(val requests: List<MeetingRequest>)

data class Requester(val firstName: String?, val lastName: String?, val company: String?, val position: String?, val organization: Organization?) {
    /**
     * Skips null name parts, so a requester with only a first name gets that name with no trailing
     * space, and one with neither gets an empty string.
     */
    fun displayName() = listOfNotNull(firstName, lastName).joinToString(" ")
}

data class Organization(val name: String)

data class Person(val id: Long, val firstName: String, val lastName: String) {
    /**
     * Both parts are non-null here, so they are always joined by exactly one space.
     */
    fun displayName() = "$firstName $lastName"
}

data class Colleague(val person: Person)

enum class ReasonState { SHOWN, HIDDEN }

/**
 * Wraps any payload, so both participation variants share one shape.
 */
class Participation<T>(val data: T)

class OrganizationParticipant(val organization: Organization)

/** Who asks for the meeting: a person or an organisation. */
sealed class AcceptRejectMeetingProgramParticipation {
    class AcceptRejectMainProgramIndividualParticipation(val participation: Participation<Requester>) : AcceptRejectMeetingProgramParticipation()

    class AcceptRejectMainProgramOrganizationParticipation(val participation: Participation<OrganizationParticipant>) :
        AcceptRejectMeetingProgramParticipation()
}
