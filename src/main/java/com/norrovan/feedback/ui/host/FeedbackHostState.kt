/*
 * Maps the server's feedback-host JSON onto one screen state per kind of feedback subject, and
 * each state carries the form to fill. A generated Moshi adapter parses FeedbackHost. Its toState
 * picks the FeedbackHostState subclass from the type string and copies only the fields that
 * subclass uses. formData then hands the form back to whatever renders the screen.
 * FeedbackFormArgs separately identifies the subject for navigation and builds its path.
 */
package com.norrovan.feedback.ui.host

import app.args.ScreenArgs
import app.formbuilder.ui.FormRequest
import com.squareup.moshi.JsonClass
import kotlinx.parcelize.Parcelize

/** What feedback is asked about. */
enum class FeedbackHostKind { EVENT_PROGRAM, PROGRAM, MEETING, TABLETALK, ACTIVITY }

/** The feedback form screen's arguments: the thing ([kind] with [id]) the feedback is about. */
@Parcelize
data class FeedbackFormArgs(val kind: FeedbackHostKind, val id: String) : ScreenArgs {
    /**
     * Lowercases the enum name, so MEETING with id 42 gives feedback/meeting/42; the id is
     * inserted as is.
     */
    val path: String get() = "feedback/${kind.name.lowercase()}/$id"
}

data class MeetingParticipant(val dateAndTime: String, val name: String, val company: String?)
data class MeetingOrganization(val dateAndTime: String, val organizationFullName: String)
data class Talk(val title: String, val speaker: String)

/** The header of the feedback screen, by what the feedback is about, and the form to fill. */
sealed class FeedbackHostState(private val form: FormRequest) {
    fun formData() = form

    class EventProgram(val name: String, form: FormRequest) : FeedbackHostState(form)
    class Program(val name: String, form: FormRequest) : FeedbackHostState(form)
    class MeetingIndividual(
        val participant: MeetingParticipant, val programName: String, val noShow: Boolean, val noShowCopy: String, val subType: String,
        form: FormRequest,
    ) : FeedbackHostState(form)
    /**
     * The parameter type is fully qualified because this nested class shares its name with the
     * top-level MeetingOrganization data class, and a plain name inside would mean the nested
     * class itself.
     */
    class MeetingOrganization(
        val organization: com.norrovan.feedback.ui.host.MeetingOrganization, val programName: String, val noShow: Boolean,
        val noShowCopy: String, val subType: String, form: FormRequest,
    ) : FeedbackHostState(form)
    class Tabletalk(val talk: Talk, val eventDateTime: String, val speaker: String, val programName: String, form: FormRequest) :
        FeedbackHostState(form)
    class ActivityItem(
        val activityName: String, val programName: String, val dateAndTime: String, val location: String, val noShow: Boolean,
        val noShowCopy: String, form: FormRequest,
    ) : FeedbackHostState(form)
}

/** The server's description of a feedback host; [type] names the header kind. */
@JsonClass(generateAdapter = true)
data class FeedbackHost(
    val type: String,
    val name: String = "",
    val programName: String = "",
    val dateAndTime: String = "",
    val participantName: String = "",
    val participantCompany: String? = null,
    val organizationFullName: String = "",
    val speakerLabel: String = "",
    val speaker: String = "",
    val location: String = "",
    val noShow: Boolean = false,
    val noShowCopy: String = "",
    val subType: String = "",
) {
    /**
     * Any type string not listed, ACTIVITY included, falls to ActivityItem. For TABLETALK the
     * host's name becomes the talk title and speaker goes into the Talk, while speakerLabel fills
     * the state's own speaker field.
     */
    fun toState(form: FormRequest): FeedbackHostState = when (type) {
        "EVENT_PROGRAM" -> FeedbackHostState.EventProgram(name, form)
        "PROGRAM" -> FeedbackHostState.Program(name, form)
        "MEETING_INDIVIDUAL" -> FeedbackHostState.MeetingIndividual(
            MeetingParticipant(dateAndTime, participantName, participantCompany), programName, noShow, noShowCopy, subType, form,
        )
        "MEETING_ORGANIZATION" -> FeedbackHostState.MeetingOrganization(
            MeetingOrganization(dateAndTime, organizationFullName), programName, noShow, noShowCopy, subType, form,
        )
        "TABLETALK" -> FeedbackHostState.Tabletalk(Talk(name, speaker), dateAndTime, speakerLabel, programName, form)
        else -> FeedbackHostState.ActivityItem(name, programName, dateAndTime, location, noShow, noShowCopy, form)
    }
}
