package com.norrovan.plugins

import parcel.ArgumentParcel
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import kotlinx.parcelize.Parcelize

/** The plugin selection's arguments: the ids selected at the start, or null for the stored selection. */
@Parcelize
data class PluginSelectionParcel(val selection: List<Long>?) : ArgumentParcel

/** Hands the text of a search field to the view model. */
abstract class SearchFieldWatcher(private val fragment: PluginSelectionFragment, private val filters: Boolean) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    override fun afterTextChanged(s: Editable?) = fragment.viewModel.onSearchEvent(SearchEvent(s.toString(), filters))
}

/** The item search of the regular panel. */
class SearchTextWatcher(fragment: PluginSelectionFragment) : SearchFieldWatcher(fragment, false)

/** The option search of the filter panel. */
class FilterSearchWatcher(fragment: PluginSelectionFragment) : SearchFieldWatcher(fragment, true)

/** Moves the bubble under the tab being selected. */
@Suppress("UNUSED_PARAMETER")
class MoveBubbleToTab(
    private val tabView: View,
    private val control: SegmentedControlPluginSelection,
    index: Int,
    fromUser: Boolean,
) : Runnable {
    override fun run() {
        control.bubbleContainer.translationX = tabView.left.toFloat()
        control.bubbleContainer.layoutParams = control.bubbleContainer.layoutParams.apply { width = tabView.width }
    }
}

/** Marks the tab selected and, for a user's tap, tells the listener. */
class MarkTabSelected(
    private val tabView: View,
    private val control: SegmentedControlPluginSelection,
    private val index: Int,
    private val fromUser: Boolean,
) : Runnable {
    override fun run() {
        control.tabViews.values.forEach { it.isSelected = it === tabView }
        control.labelView = tabView as TextView
        control.selectedIndex = index
        if (fromUser) control.tabListener?.onTabSelected(index)
    }
}
