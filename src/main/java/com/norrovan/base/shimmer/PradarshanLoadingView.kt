package com.norrovan.base.shimmer

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.facebook.shimmer.ShimmerFrameLayout
import com.shoptalk.eu.mobile.R

/** A screen's loading state: placeholder rows that shimmer while shown. */
class PradarshanLoadingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ShimmerFrameLayout(context, attrs) {
    init {
        View.inflate(context, R.layout.view_loading, this)
    }
}
