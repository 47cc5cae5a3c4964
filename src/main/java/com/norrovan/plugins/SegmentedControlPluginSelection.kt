/*
 * A segmented tab bar built from a list of labels. setTabs rebuilds the equally wide tab views
 * only when the labels change, then queues an index that onLayout selects once the children are
 * laid out. Selecting a tab posts MoveBubbleToTab and MarkTabSelected to that tab's view, and each
 * is given this control. The internal fields, including the listener, are visible to them.
 */
package com.norrovan.plugins

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.viewbinding.ViewBindings
import com.shoptalk.eu.mobile.R

class SegmentedControlPluginSelection(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs) {

    private val tabsContainer: LinearLayout
    internal val bubbleContainer: LinearLayout
    internal val tabViews = mutableMapOf<Int, View>()
    internal var selectedIndex = DEFAULT_INDEX
    internal lateinit var labelView: TextView
    private var pendingIndex: Int? = null
    internal var tabListener: OnTabSelectedListener? = null

    interface OnTabSelectedListener {
        fun onTabSelected(index: Int)
    }

    data class Tab(val label: String)

    companion object {
        private const val DEFAULT_INDEX = 0
    }

    init {
        val view = LayoutInflater.from(context)
            .inflate(R.layout.segmented_control_plugin_selection, this, false)
        addView(view)

        bubbleContainer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.bubbleContainer)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.bubbleContainer)
            )
        tabsContainer = ViewBindings.findChildViewById<LinearLayout>(view, R.id.sTabsContainer)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.sTabsContainer)
            )
    }

    /**
     * Nothing happens when the index is already selected. The index must lie within the tab count,
     * because a missing child makes the post call fail.
     */
    fun selectTab(selectedIndex: Int, fromUser: Boolean) {
        if (this.selectedIndex == selectedIndex) {
            return
        }

        val tabView = tabsContainer.getChildAt(selectedIndex)
        // Both runnables go to the same view's queue, so they run later on the UI thread in the
        // order they were posted.
        tabView.post(
            MoveBubbleToTab(
                tabView,
                this,
                selectedIndex,
                fromUser
            )
        )
        tabView.post(
            MarkTabSelected(
                tabView,
                this,
                selectedIndex,
                fromUser
            )
        )
    }

    /**
     * Runs the queued selection after the children have their bounds, as a non-user change.
     * Clearing it afterwards makes the selection apply only once.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        super.onLayout(changed, l, t, r, b)
        pendingIndex?.let { selectTab(it, false) }
        pendingIndex = null
    }

    fun setOnTabSelectedListener(listener: OnTabSelectedListener) {
        this.tabListener = listener
    }

    /** Shows [tabs] (rebuilt only when they change) with [index] selected after the next layout. */
    fun setTabs(tabs: List<Tab>, index: Int) {
        // The map keeps insertion order, so labels are compared by index. For example, ["A","B"]
        // against the same list skips the rebuild, while ["A","B","C"] triggers one.
        if (tabViews.values.map { (it as TextView).text.toString() } != tabs.map { it.label }) {
            tabsContainer.removeAllViews()
            tabViews.clear()
            tabs.forEachIndexed { i, tab ->
                val view = TextView(context).apply {
                    text = tab.label
                    gravity = android.view.Gravity.CENTER
                    setOnClickListener { selectTab(i, true) }
                }
                tabsContainer.addView(view, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
                tabViews[i] = view
            }
            // No tab index equals -1, so after a rebuild any requested index other than -1 is
            // queued, and selectTab does not return early.
            selectedIndex = -1
        }
        pendingIndex = index.takeIf { it != selectedIndex }
        requestLayout()
    }
}
