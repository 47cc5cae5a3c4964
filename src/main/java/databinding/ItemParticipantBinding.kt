package databinding

import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView

/** The views of item_participant. */
class ItemParticipantBinding(
    val root: ConstraintLayout,
    val ivAccessibilityInfo: AppCompatImageView,
    val ivDietaryInfo: AppCompatImageView,
    val mbInviteSent: MaterialButton,
    val mbNotify: MaterialButton,
    val mbRemove: MaterialButton,
    val mbRevoke: MaterialButton,
    val mbStatus: MaterialButton,
    val tvAccessibilityInfo: MaterialTextView,
    val tvDietaryInfo: MaterialTextView,
    val tvOrganizationName: MaterialTextView,
    val tvParticipantJobTitle: MaterialTextView,
    val tvParticipantName: MaterialTextView,
    val tvStatus: MaterialTextView,
)
