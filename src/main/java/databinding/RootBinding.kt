/*
 * Keeps the plugin selection screen in step with the view model. RootBinding holds the selection
 * and filter panels, and onSearchItemChanged copies each SearchItem onto them, switching between
 * the panels and rendering the filter options. FilterBinding finds the filter panel's views under
 * the view passed to bind.
 */
package databinding

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.extensions.setVisibleOrGone
import com.norrovan.core.platformutils.views.SearchView
import com.norrovan.plugins.PluginSelectionFragment
import com.norrovan.plugins.SearchItem
import com.shoptalk.eu.mobile.R
import databinding.SelectionBinding

/** The plugin selection screen (fragment_plugin_selection): the regular panel and the filter panel. */
class RootBinding(
    val root: ConstraintLayout,
    val selectionBinding: SelectionBinding,
    val filterBinding: FilterBinding,
    @Suppress("UNUSED_PARAMETER") columns: Int,
) {
    fun closeFilterState(fragment: PluginSelectionFragment) = fragment.filterHandler.close()

    /** Shows the view model's state besides the item list: search texts, tabs, count, which panel, filter options. */
    fun onSearchItemChanged(fragment: PluginSelectionFragment, search: EditText?, item: SearchItem) {
        // A closed item closes the screen and skips every other update.
        if (item.closed) return fragment.closeScreen()
        // Text is set only when it differs, since setText would fire the field's text watchers and
        // move the cursor even for text already shown.
        search?.takeIf { it.text.toString() != item.query }?.setText(item.query)
        filterBinding.svPlugins.etSearch.takeIf { it.text.toString() != item.filterQuery }?.setText(item.filterQuery)
        selectionBinding.sgTabs.setTabs(item.tabs, item.tab)
        selectionBinding.tvSelectionFilterScreenSelectedFilterCount.text = item.selectedCount
        selectionBinding.rlPluginsSelectionEmptyContainer.setVisibleOrGone(item.empty)
        // Each call sets a fresh listener that replaces the previous one, so repeated items never
        // stack listeners on one click.
        selectionBinding.tvLabel.setOnClickListener { fragment.viewModel.onFilterDialogClicked() }
        // The two panels take opposite flags derived from filtersOpen.
        selectionBinding.root.setVisibleOrGone(!item.filtersOpen)
        filterBinding.root.setVisibleOrGone(item.filtersOpen)
        fragment.filterController.render(filterBinding.llFilterOptions, item.filters)
    }
}

/** The two-column filter panel (layout_two_column_filter). */
class FilterBinding private constructor(val root: View) {
    val tvSelectionsFilterClearAll: TextView = root.findViewById(R.id.tvSelectionsFilterClearAll)
    val tvSelectionsFilterClose: TextView = root.findViewById(R.id.tvSelectionsFilterClose)
    val clSelectionFilterApplyContainer: View = root.findViewById(R.id.clSelectionFilterApplyContainer)
    val svPlugins: SearchView = root.findViewById(R.id.svPlugins)
    val tvLabel: TextView = root.findViewById(R.id.tvLabel)
    val tvSelectionsFilterApply: TextView = root.findViewById(R.id.tvSelectionsFilterApply)
    val llFilterOptions: ViewGroup = root.findViewById(R.id.llFilterOptions)

    companion object {
        fun bind(view: View) = FilterBinding(view)
    }
}
