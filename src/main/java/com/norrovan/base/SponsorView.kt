/*
 * Inflates the sponsor layout as this view's single child and exposes its image and divider
 * publicly, so callers set the sponsor artwork and divider visibility directly. If either ID is
 * missing, construction fails with that resource's name.
 */
package com.norrovan.base

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewbinding.ViewBindings
import com.shoptalk.eu.mobile.R

class SponsorView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Properties
     * ==========
     */

    // View binding
    val sponsorImage: AppCompatImageView
    /**
     * Public so that callers can hide or restyle the divider for each placement.
     */
    val divider: View

    /**
     * Initializers
     * ============
     */

    init {
        // Inflate view
        val view = LayoutInflater.from(context).inflate(R.layout.sponsor_view, this, false)
        addView(view)

        // Bind views
        sponsorImage = ViewBindings.findChildViewById<AppCompatImageView>(view, R.id.ivSponsor)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.ivSponsor)
            )
        // The checks run in order, so a layout missing both views reports only the image ID.
        divider = ViewBindings.findChildViewById<View>(view, R.id.vDivider)
            ?: throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(R.id.vDivider)
            )
    }
}
