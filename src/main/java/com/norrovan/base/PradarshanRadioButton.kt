/*
 * Material radio button that replaces its button with its own drawable and clears the Material
 * tint and background, so only that drawable's states are visible.
 */
package com.norrovan.base

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.util.AttributeSet
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.ContextCompat.getDrawable
import com.google.android.material.radiobutton.MaterialRadioButton
import com.shoptalk.eu.mobile.R

class PradarshanRadioButton(context: Context, attrs: AttributeSet?) :
    MaterialRadioButton(context, attrs) {

    init {
        buttonDrawable = getDrawable(this.context, R.drawable.bg_pradarshan_radio_button)
        // MaterialRadioButton normally applies a theme tint; a transparent tint in ADD mode adds
        // zero, so the drawable keeps its own colours.
        buttonTintList = ColorStateList.valueOf(getColor(this.context, android.R.color.transparent))
        buttonTintMode = PorterDuff.Mode.ADD
        setBackgroundColor(getColor(this.context, android.R.color.transparent))
    }
}
