package app.databinding

import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.textview.MaterialTextView

/** The views of fragment_activity_list. */
@Suppress("UNUSED_PARAMETER")
class ActivityListBinding(
    val root: ConstraintLayout,
    ivActivityListBack: AppCompatImageView,
    ivDisplayNote: AppCompatImageView,
    val pActivityList: SpinKitView,
    val rlActivityListCurrentStateContainer: LinearLayout,
    val rvActivityList: RecyclerView,
    val srlActivitiesAction: SwipeRefreshLayout,
    val tvEmptyActivities: MaterialTextView,
    tvTitle: MaterialTextView,
)
