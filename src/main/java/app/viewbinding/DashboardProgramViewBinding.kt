/*
 * Looks up the program card's views once, when bind builds the binding over the given root. These
 * are its name, location and image, the timeline list with its containers, its loading view and
 * its close label.
 */
package app.viewbinding

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.shoptalk.eu.mobile.R

/** View binding of dashboard_program_view. */
class DashboardProgramViewBinding private constructor(val root: View) {
    val tvProgramName: TextView = root.findViewById(R.id.tvProgramName)
    val tvProgramLocation: TextView = root.findViewById(R.id.tvProgramLocation)
    val ivImage: ImageView = root.findViewById(R.id.ivImage)
    val flRecyclerContainer: View = root.findViewById(R.id.flRecyclerContainer)
    val rlProgramTimelineContainerStateContainer: ViewGroup = root.findViewById(R.id.rlProgramTimelineContainerStateContainer)
    val pLoadingView: View = root.findViewById(R.id.pLoadingView)
    val rvTimeline: RecyclerView = root.findViewById(R.id.rvTimeline)
    val tvCloseProgramTimeline: TextView = root.findViewById(R.id.tvCloseProgramTimeline)

    companion object {
        // bind fails with a NullPointerException if any of these ids is missing from the view,
        // because each property is non-null.
        fun bind(view: View) = DashboardProgramViewBinding(view)
    }
}
