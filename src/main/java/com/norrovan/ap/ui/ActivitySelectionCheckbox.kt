/*
 * Checkbox that replaces its button with its own drawable and cancels the default tint and
 * background, so only that drawable's artwork shows in every state.
 */
package com.norrovan.ap.ui

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import com.shoptalk.eu.mobile.R

class ActivitySelectionCheckbox(context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {

    init {
        buttonDrawable = getDrawable(this.context, R.drawable.bg_checkbox_activity_selection)
        // A transparent tint in ADD mode adds zero to each pixel, so the theme's accent colour
        // never recolours the drawable.
        buttonTintList = ColorStateList.valueOf(getColor(this.context, android.R.color.transparent))
        buttonTintMode = PorterDuff.Mode.ADD
        setBackgroundColor(getColor(this.context, android.R.color.transparent))
    }
}
