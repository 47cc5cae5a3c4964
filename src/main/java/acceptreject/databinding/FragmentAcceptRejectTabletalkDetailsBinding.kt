package acceptreject.databinding

import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.shimmer.PradarshanLoadingView

/** The views of fragment_accept_reject_tabletalk_details. */
class FragmentAcceptRejectTabletalkDetailsBinding(
    val root: ConstraintLayout,
    val ivCloseTableTalkDetailView: AppCompatImageView,
    val nsAcceptRejectTabletalkDetail: NestedScrollView,
    val pLoadingView: PradarshanLoadingView,
    val rvAcceptRejectParticipantList: RecyclerView,
    val tvAcceptRejectSuggestedQuestions: MaterialTextView,
    val tvAcceptRejectSuggestedQuestionsLabel: MaterialTextView,
    val tvAcceptRejectTentativeParticipantsLabel: MaterialTextView,
    val tvLabel: TextView,
)
