package com.norrovan.core.platformutils.stickyheaders

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.listitems.ItemListSource
import app.listitems.ItemSelectionCallbacks

/**
 * A vertical list whose section headers (the rows that are not selectable) stay on top while their
 * section scrolls under them; the next header pushes the current one out.
 */
class StickyLayoutManager(private val source: ItemListSource, private val rows: ItemSelectionCallbacks) :
    LinearLayoutManager(null) {
    private var header: View? = null

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        detachHeader(recycler)
        super.onLayoutChildren(recycler, state)
        attachHeader(recycler)
    }

    override fun scrollVerticallyBy(dy: Int, recycler: RecyclerView.Recycler, state: RecyclerView.State): Int {
        detachHeader(recycler)
        val scrolled = super.scrollVerticallyBy(dy, recycler, state)
        attachHeader(recycler)
        return scrolled
    }

    private fun detachHeader(recycler: RecyclerView.Recycler) {
        header?.let { removeAndRecycleView(it, recycler) }
        header = null
    }

    /** Pins the header of the first visible row's section when the header's own row is scrolled away. */
    private fun attachHeader(recycler: RecyclerView.Recycler) {
        val first = (0 until childCount).mapNotNull { getChildAt(it) }.minByOrNull { getPosition(it) } ?: return
        val firstPosition = getPosition(first)
        val count = source.getCurrentItems().size
        val position = (firstPosition downTo 0).firstOrNull { it < count && !rows.isItemSelectable(it) } ?: return
        if (position == firstPosition) return
        val next = (firstPosition + 1 until count).firstOrNull { !rows.isItemSelectable(it) }?.let { findViewByPosition(it) }
        val view = recycler.getViewForPosition(position)
        addView(view)
        measureChildWithMargins(view, 0, 0)
        val height = getDecoratedMeasuredHeight(view)
        val top = paddingTop + (next?.let { minOf(0, getDecoratedTop(it) - paddingTop - height) } ?: 0)
        layoutDecoratedWithMargins(view, paddingLeft, top, paddingLeft + getDecoratedMeasuredWidth(view), top + height)
        header = view
    }
}
