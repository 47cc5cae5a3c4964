package databinding

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.google.android.material.card.MaterialCardView
import com.norrovan.base.PradarshanTextView
import infoviews.AttendeeInfoBinding

/** The views of item_org. */
class ItemOrgBinding(
    val root: ConstraintLayout,
    val clLevelBg: ConstraintLayout,
    val clSelectionHeaderDataContainer: ConstraintLayout,
    val guideline: Guideline,
    val ivOrgLogo: AppCompatImageView,
    val tvLevel: TextView,
    val tvOrgName: PradarshanTextView,
    val vBottomGradient: View,
    val vTransparent: View,
)

/** The note and star icons of a row (layout_selection_actions). */
class ActionsBinding(val root: ConstraintLayout, val ivNote: AppCompatImageView, val ivStar: AppCompatImageView, val ilActions: View)

/** The views of item_attendee. */
class ItemAttendeeBinding(val root: MaterialCardView, val ilActions: ActionsBinding, val siItem: AttendeeInfoBinding)
