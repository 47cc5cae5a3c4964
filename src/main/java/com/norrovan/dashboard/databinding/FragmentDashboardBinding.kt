/*
 * Finds the dashboard screen's views by id once, when bind wraps the inflated root, and keeps them
 * as typed fields.
 */
package com.norrovan.dashboard.databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.shoptalk.eu.mobile.R

/** View binding of fragment_dashboard. */
class FragmentDashboardBinding private constructor(val root: View) {
    /**
     * Typed as plain View, so only View methods such as visibility are available through it.
     */
    val falsePadding: View = root.findViewById(R.id.falsePadding)
    val ivDashboardBack: ImageView = root.findViewById(R.id.ivDashboardBack)
    val clDataContainer: View = root.findViewById(R.id.clDataContainer)
    val tvEmptyPrograms: TextView = root.findViewById(R.id.tvEmptyPrograms)
    val tvEmptyMyActions: TextView = root.findViewById(R.id.tvEmptyMyActions)
    /**
     * This binding only finds the RecyclerView fields; it sets no adapters or layout managers on
     * them.
     */
    val rvDashboardActions: RecyclerView = root.findViewById(R.id.rvDashboardActions)
    /**
     * Each action list sits in its own SwipeRefreshLayout, addressed by its own field.
     */
    val swDashboardActions: SwipeRefreshLayout = root.findViewById(R.id.swDashboardActions)
    val swExploreActions: SwipeRefreshLayout = root.findViewById(R.id.swExploreActions)
    val rvExploreActions: RecyclerView = root.findViewById(R.id.rvExploreActions)
    val clTopAdditionalActions: View = root.findViewById(R.id.clTopAdditionalActions)
    val mcFeedbackContainer: View = root.findViewById(R.id.mcFeedbackContainer)
    val tvFeedbackMessage: TextView = root.findViewById(R.id.tvFeedbackMessage)
    val tvFeedbackActionMain: TextView = root.findViewById(R.id.tvFeedbackActionMain)
    val rvTabs: RecyclerView = root.findViewById(R.id.rvTabs)
    val tvEventName: TextView = root.findViewById(R.id.tvEventName)
    val ivProfileImage: ImageView = root.findViewById(R.id.ivProfileImage)

    companion object {
        // Lacks @JvmStatic, unlike FragmentSponsorDetailsBinding's bind, so Java callers reach it
        // through Companion.
        fun bind(view: View) = FragmentDashboardBinding(view)
    }
}
