/*
 * Holds typed references to the listing layout's views, looked up once by id when bind is called.
 * The accept-all bar's two buttons and pending counter are reached through a nested
 * TopActionsBinding built from the vTopActions view.
 */
package app.acceptreject.databinding

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.button.MaterialButton
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.shoptalk.eu.mobile.R

/** The views of fragment_accept_reject_listing. */
class FragmentAcceptRejectListingBinding private constructor(val root: View) {
    val tvTitle: TextView = root.findViewById(R.id.tvTitle)
    /**
     * The nested binding searches only inside vTopActions, so its three ids have to be descendants
     * of that view.
     */
    val vTopActions = TopActionsBinding(root.findViewById(R.id.vTopActions))
    val pLoadingView: PradarshanLoadingView = root.findViewById(R.id.pLoadingView)
    val srlAcceptRejectMeetings: SwipeRefreshLayout = root.findViewById(R.id.srlAcceptRejectMeetings)
    val ivAcceptRejectMeetingBack: View = root.findViewById(R.id.ivAcceptRejectMeetingBack)
    val ivFilterList: View = root.findViewById(R.id.ivFilterList)
    val rvAcceptRejectMeetings: RecyclerView = root.findViewById(R.id.rvAcceptRejectMeetings)
    val vRecyclerNoHeaderPadding: View = root.findViewById(R.id.vRecyclerNoHeaderPadding)
    val tvFilterCount: TextView = root.findViewById(R.id.tvFilterCount)
    val rlAcceptRejectCurrentStateContainer: FrameLayout = root.findViewById(R.id.rlAcceptRejectCurrentStateContainer)

    companion object {
        // Every view is looked up during this call, so the view passed in has to be the already
        // inflated layout root.
        fun bind(view: View) = FragmentAcceptRejectListingBinding(view)
    }
}

/** The accept-all bar of the listing. */
class TopActionsBinding(val root: View) {
    /**
     * These lookups start from the bar's own root, not from the whole listing layout.
     */
    val btnAcceptAll: MaterialButton = root.findViewById(R.id.btnAcceptAll)
    val btnActionableToggle: MaterialButton = root.findViewById(R.id.btnActionableToggle)
    val tvPendingActions: TextView = root.findViewById(R.id.tvPendingActions)
}
