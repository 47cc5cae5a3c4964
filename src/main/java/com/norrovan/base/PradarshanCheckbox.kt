/*
 * Checkbox styled with the inverted checkbox drawable. Its tint and background are neutralised so
 * the drawable alone decides how each checked state looks.
 */
package com.norrovan.base

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import com.shoptalk.eu.mobile.R

class PradarshanCheckbox (context: Context, attrs: AttributeSet?) : AppCompatCheckBox(context, attrs) {

    init {
        buttonDrawable = getDrawable(this.context, R.drawable.bg_checkbox_inverted)
        // Adding a transparent colour leaves every pixel unchanged, which keeps the inherited
        // accent tint from recolouring the custom artwork.
        buttonTintList = ColorStateList.valueOf(getColor(this.context, android.R.color.transparent))
        buttonTintMode = PorterDuff.Mode.ADD
        setBackgroundColor(getColor(this.context, android.R.color.transparent))
    }
}
