/*
 * Holds ready-made references to the schedule details screen's views, which are passed in through
 * the constructors rather than looked up here. ScheduleBinding carries the top-level views plus
 * three nested bindings: the activity part, the meeting top section and the note. Callers reach
 * nested views through fields such as ilActivityAgendaDataContainer. Both classes implement
 * ViewBinding, so code that needs only the root can treat them alike.
 */
package databinding

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.google.android.material.card.MaterialCardView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.norrovan.base.views.DescriptionTextView
import meetingdetail.MeetingDetailTopBinding
import note.NoteBinding

/** The views of fragment_schedule_details, as the details screen looks them up. */
class ScheduleBinding(
    private val root: ConstraintLayout,
    val clMeetingAndTabletalkDataContainer: ConstraintLayout,
    val clNote: ConstraintLayout,
    val clQuestionsContainer: ConstraintLayout,
    val fabNote: FloatingActionButton,
    val ilActivityAgendaDataContainer: ActivityAgendaDataBinding,
    val ilMeetingDetailTopLayout: MeetingDetailTopBinding,
    val ilNote: NoteBinding,
    val ivDate: AppCompatImageView,
    val ivLocation: AppCompatImageView,
    val ivScheduleBack: AppCompatImageView,
    val ivTime: AppCompatImageView,
    val mcvTimeLocation: MaterialCardView,
    val pLoadingView: PradarshanLoadingView,
    val rlScheduleDetailCurrentStateContainer: LinearLayout,
    val rvTTParticipants: RecyclerView,
    val tvAgendaSubTypeDetail: MaterialTextView,
    val tvDate: MaterialTextView,
    val tvEditMeeting: DescriptionTextView,
    val tvLocation: MaterialTextView,
    val tvMarkNoShow: MaterialTextView,
    val tvParticipantsLabel: TextView,
    val tvRequestFollowup: MaterialTextView,
    val tvTime: MaterialTextView,
    val tvTitle: MaterialTextView,
    val view: View,
) : ViewBinding {
    /**
     * Returns the private root with its ConstraintLayout type, which is narrower than
     * ViewBinding's View, so users of this class can make constraint-layout calls without a cast.
     */
    override fun getRoot(): ConstraintLayout = root
}

/** The views of the details' activity part. */
class ActivityAgendaDataBinding(
    private val root: ConstraintLayout,
    val ivActivityDateTime: AppCompatImageView,
    val ivActivityImage: AppCompatImageView,
    val ivLocationImage: AppCompatImageView,
    val ivSponsoredImage: AppCompatImageView,
    val rvActivityAssets: RecyclerView,
    val tvActivityAssetsLabel: MaterialTextView,
    val tvActivityDateTimeString: MaterialTextView,
    val tvActivityDescription: MaterialTextView,
    val tvActivityInstructions: MaterialTextView,
    val tvActivityInstructionsLabel: MaterialTextView,
    val tvActivityLocation: MaterialTextView,
    val tvActivityName: MaterialTextView,
    val tvActivitySponsoredBy: MaterialTextView,
    val tvNotAttending: MaterialTextView,
) : ViewBinding {
    /**
     * This binding exposes its root only as a View, even though a ConstraintLayout is passed in.
     */
    override fun getRoot(): View = root
}
