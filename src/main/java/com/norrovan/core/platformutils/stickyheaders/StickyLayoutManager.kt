package com.norrovan.core.platformutils.stickyheaders

import android.content.Context
import android.graphics.Canvas
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** Tells which adapter positions are section headers. */
interface StickyHeaders {
  fun isHeader(position: Int): Boolean
}

/**
 * A vertical list whose current section header stays pinned at the top while its section scrolls;
 * the next header pushes it out. The pinned copy is made and bound by [adapter].
 */
class StickyLayoutManager(adapter: RecyclerView.Adapter<*>, private val headers: StickyHeaders) : LinearLayoutManager(null as Context?) {
  @Suppress("UNCHECKED_CAST")
  private val adapter = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
  private var pinned: Pair<Int, View>? = null

  init {
    adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
      override fun onChanged() {
        pinned = null
      }
    })
  }

  private val decoration = object : RecyclerView.ItemDecoration() {
    override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
      val first = parent.getChildAt(0)?.let(parent::getChildAdapterPosition)?.takeIf { it >= 0 } ?: return
      val header = (first downTo 0).firstOrNull(headers::isHeader) ?: return
      val view = headerView(parent, header)
      val next = (1 until parent.childCount).map(parent::getChildAt)
        .firstOrNull { parent.getChildAdapterPosition(it).let { p -> p > header && headers.isHeader(p) } }
      canvas.save()
      canvas.translate(0f, minOf(0, (next?.top ?: Int.MAX_VALUE) - view.height).toFloat())
      view.draw(canvas)
      canvas.restore()
    }
  }

  private fun headerView(parent: RecyclerView, position: Int): View = pinned?.takeIf { it.first == position }?.second
    ?: adapter.createViewHolder(parent, adapter.getItemViewType(position)).also { adapter.bindViewHolder(it, position) }.itemView.apply {
      measure(View.MeasureSpec.makeMeasureSpec(parent.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
      layout(0, 0, measuredWidth, measuredHeight)
      pinned = position to this
    }

  override fun onAttachedToWindow(view: RecyclerView) {
    super.onAttachedToWindow(view)
    view.addItemDecoration(decoration)
  }

  override fun onDetachedFromWindow(view: RecyclerView, recycler: RecyclerView.Recycler) {
    view.removeItemDecoration(decoration)
    super.onDetachedFromWindow(view, recycler)
  }
}
