/*
 * Binds the feedback form screen: the container for the form's fields, and one header binding per
 * kind of feedback host, each wrapping its include found under root. All five headers are bound in
 * the constructor, and each header searches only inside its own include.
 */
package databinding

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.shoptalk.eu.mobile.R

/** The views of fragment_feedback_form: the headers of each feedback host kind and the form's container. */
class FragmentFeedbackFormBinding(val root: View) {
    val llDynamicFormFormContainer: ViewGroup = root.findViewById(R.id.llDynamicFormFormContainer)
    /**
     * Each include is looked up under root and handed to its header class, whose fields then
     * search only within that include. This keeps tvDateAndTime, tvProgramName, tvNoShow and
     * tvSubType apart even though several headers use those ids.
     */
    val ilEventProgram = EventProgramHeaderBinding(root.findViewById(R.id.ilEventProgram))
    val ilMeetingIndividual = MeetingIndividualHeaderBinding(root.findViewById(R.id.ilMeetingIndividual))
    val ilMeetingOrganization = MeetingOrganizationHeaderBinding(root.findViewById(R.id.ilMeetingOrganization))
    val ilTabletalk = TabletalkHeaderBinding(root.findViewById(R.id.ilTabletalk))
    val ilActivity = ActivityHeaderBinding(root.findViewById(R.id.ilActivity))

    companion object {
        fun bind(view: View) = FragmentFeedbackFormBinding(view)
    }
}

class EventProgramHeaderBinding(val root: View) {
    val tvName: TextView = root.findViewById(R.id.tvName)
}

class ParticipantBinding(val root: View) {
    val tvParticipantName: TextView = root.findViewById(R.id.tvParticipantName)
    val tvParticipantCompany: TextView = root.findViewById(R.id.tvParticipantCompany)
}

class MeetingIndividualHeaderBinding(val root: View) {
    val tvDateAndTime: TextView = root.findViewById(R.id.tvDateAndTime)
    /**
     * This participant include is nested inside the header, so its name and company views are
     * looked up one level further down.
     */
    val ilParticipant = ParticipantBinding(root.findViewById(R.id.ilParticipant))
    val tvProgramName: TextView = root.findViewById(R.id.tvProgramName)
    val tvNoShow: TextView = root.findViewById(R.id.tvNoShow)
    /**
     * Only the individual-meeting header has this view; the other headers with tvNoShow have no
     * matching padding view.
     */
    val vNoShowPadding: View = root.findViewById(R.id.vNoShowPadding)
    val tvSubType: TextView = root.findViewById(R.id.tvSubType)
}

class MeetingOrganizationHeaderBinding(val root: View) {
    val tvDateAndTime: TextView = root.findViewById(R.id.tvDateAndTime)
    val tvOrganizationName: TextView = root.findViewById(R.id.tvOrganizationName)
    val tvProgramName: TextView = root.findViewById(R.id.tvProgramName)
    val tvNoShow: TextView = root.findViewById(R.id.tvNoShow)
    val tvSubType: TextView = root.findViewById(R.id.tvSubType)
}

class TabletalkHeaderBinding(val root: View) {
    val tvTopic: TextView = root.findViewById(R.id.tvTopic)
    val tvDateAndTime: TextView = root.findViewById(R.id.tvDateAndTime)
    val tvProgramName: TextView = root.findViewById(R.id.tvProgramName)
    val tvSubType: TextView = root.findViewById(R.id.tvSubType)
}

class ActivityHeaderBinding(val root: View) {
    val tvActivityName: TextView = root.findViewById(R.id.tvActivityName)
    val tvProgramName: TextView = root.findViewById(R.id.tvProgramName)
    val tvDateAndTime: TextView = root.findViewById(R.id.tvDateAndTime)
    val tvActivityLocation: TextView = root.findViewById(R.id.tvActivityLocation)
    val tvNoShow: TextView = root.findViewById(R.id.tvNoShow)
}
