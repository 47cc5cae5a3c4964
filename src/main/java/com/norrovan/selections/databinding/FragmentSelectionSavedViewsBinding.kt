/*
 * Resolves the saved-views screen's views once from the root given to bind. The Filters button is
 * reached through a nested binding rooted at ilSavedViewSingleAction, and each id must exist.
 */
package com.norrovan.selections.databinding

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewbinding.ViewBinding
import com.shoptalk.eu.mobile.R

/** The saved-views screen (fragment_selection_saved_views). */
class FragmentSelectionSavedViewsBinding private constructor(private val root: View) : ViewBinding {
    val ilSavedViewSingleAction = SingleActionBinding(root.findViewById(R.id.ilSavedViewSingleAction))
    val tvSelectionSavedViewsListClose: TextView = root.findViewById(R.id.tvSelectionSavedViewsListClose)
    val tvSelectionListScreenTitle: TextView = root.findViewById(R.id.tvSelectionListScreenTitle)
    val rlSavedViews: RecyclerView = root.findViewById(R.id.rlSavedViews)

    override fun getRoot(): View = root

    /** The bar with the Filters button. */
    class SingleActionBinding(val root: View) {
        /**
         * SingleActionBinding is not a ViewBinding, and btnFilters is searched for only inside the
         * included bar.
         */
        val btnFilters: TextView = root.findViewById(R.id.btnFilters)
    }

    companion object {
        @JvmStatic
        fun bind(view: View) = FragmentSelectionSavedViewsBinding(view)
    }
}
