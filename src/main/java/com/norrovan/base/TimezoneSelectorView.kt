/*
 * Inflates the time zone toggle layout and keeps a reference to its abbreviation text, which
 * setAbbreviation updates. Construction checks that both the abbreviation text and the divider
 * exist, throwing with the resource name if either is absent. No divider reference is kept, so
 * callers cannot change it through this class.
 */
package com.norrovan.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.shoptalk.eu.mobile.R

/**
 * Passes 0 as the default style attribute, so only the XML attributes and the theme defaults
 * apply.
 */
class TimezoneSelectorView(context: Context, attrs: AttributeSet?): ConstraintLayout(context, attrs, 0) {

    /**
     * Properties
     * ==========
     */

    // Reference to viewbinding abbreviation
    private val abbreviationView: TextView

    /**
     * Initializers
     * ============
     */

    init {
        // Inflate view
        val view = LayoutInflater.from(context).inflate(R.layout.time_zone_toggle, this, false)
        addView(view)

        // Bind views; the divider is only required to be present
        abbreviationView = ViewBindings.findChildViewById<TextView>(view, R.id.tvTimeZoneAbbr)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.tvTimeZoneAbbr)
            )
        // The lookup result is discarded; the check only makes a layout without the divider fail
        // when the view is created, not later.
        if (ViewBindings.findChildViewById<View>(view, R.id.vTimeZoneDivider) == null) {
            throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.vTimeZoneDivider)
            )
        }
    }

    /**
     * Functions
     * =========
     */

    fun setAbbreviation(timezoneAbbr: String) {
        // Shows the given string exactly as it is, without checking or formatting it; an empty
        // string leaves the label blank.
        abbreviationView.text = timezoneAbbr
    }
}
