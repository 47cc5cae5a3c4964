/*
 * Whenever the segmented control reports a tab, resets the regular search field if it is present,
 * then passes the index to the fragment's view model.
 */
package com.norrovan.plugins

import android.widget.EditText
import com.shoptalk.eu.mobile.R
import extensions.resetSearch
import databinding.RootBinding

class PluginSelectionTabListener(
    private val bindings: RootBinding,
    private val fragment: PluginSelectionFragment
) : SegmentedControlPluginSelection.OnTabSelectedListener {
    override fun onTabSelected(index: Int) {
        bindings.selectionBinding.svPlugins.findViewById<EditText>(R.id.etSearch)?.let {
            it.resetSearch()
        }

        fragment.viewModel.selectTab(index)
    }
}
