/*
 * Inflates the search layout into itself and uses one GradientDrawable as its background, so the
 * color and corner setters change the background in place.
 */
package com.norrovan.core.platformutils.views

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.FrameLayout
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import com.shoptalk.eu.mobile.R

/** A search field (etSearch) on a rounded background. */
class SearchView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    /**
     * Assigned in init right after inflation, since the field only exists once the layout is
     * attached.
     */
    val etSearch: EditText
    private val shape = GradientDrawable()

    init {
        LayoutInflater.from(context).inflate(R.layout.view_search, this, true)
        etSearch = findViewById(R.id.etSearch)
        // Replaces any background set through XML attributes with the shape.
        background = shape
    }

    /**
     * Takes a color resource id, not a color int.
     */
    fun setExpandedModeBackGroundColor(@ColorRes color: Int) = shape.setColor(ContextCompat.getColor(context, color))

    fun setCornerRadius(@DimenRes radius: Int) {
        // getDimension returns pixels, so a 12dp resource gives 36 on a screen with density 3.
        shape.cornerRadius = resources.getDimension(radius)
    }
}
