/*
 * Looks up each view of the schedule listing screen by ID from a root view that is already
 * inflated, once, while the binding is built. The constructor is private, so bind is the only way
 * in. The search bar gets its own small binding over the svScheduleList subtree, so etSearch is
 * searched for inside that subtree rather than across the whole screen.
 */
package databinding

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewbinding.ViewBinding
import com.norrovan.base.shimmer.PradarshanLoadingView
import com.shoptalk.eu.mobile.R

/** The views of fragment_schedule_listing. */
class ScheduleListingBinding private constructor(private val rootView: View) : ViewBinding {
    /**
     * Wraps the search bar's subtree, and its etSearch lookup runs against that subtree only.
     */
    class SearchBarBinding(private val rootView: View) : ViewBinding {
        val etSearch: EditText = rootView.findViewById(R.id.etSearch)

        override fun getRoot(): View = rootView
    }

    val srlScheduleList: SwipeRefreshLayout = rootView.findViewById(R.id.srlScheduleList)
    val rvScheduleList: RecyclerView = rootView.findViewById(R.id.rvScheduleList)
    val rlScheduleListCurrentStateContainer: ViewGroup = rootView.findViewById(R.id.rlScheduleListCurrentStateContainer)
    val pLoadingView: PradarshanLoadingView = rootView.findViewById(R.id.pLoadingView)
    /**
     * Built from the svScheduleList view itself, so the nested binding's root is the search bar
     * and not the screen.
     */
    val svScheduleList = SearchBarBinding(rootView.findViewById(R.id.svScheduleList))
    val ivScheduleListFilter: ImageView = rootView.findViewById(R.id.ivScheduleListFilter)
    val tvFilterCount: TextView = rootView.findViewById(R.id.tvFilterCount)
    val ivScheduleBack: ImageView = rootView.findViewById(R.id.ivScheduleBack)
    val frvScheduleListContainer: View = rootView.findViewById(R.id.frvScheduleListContainer)
    val tvTitle: TextView = rootView.findViewById(R.id.tvTitle)

    override fun getRoot(): View = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ScheduleListingBinding(view)
    }
}
