/*
 * Holds the views of a chips picker layout found under root, for code that already has the
 * inflated view and wraps it with bind.
 */
package com.shoptalk.eu.mobile.databinding

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.textview.MaterialTextView
import com.norrovan.base.ChipView
import com.norrovan.base.views.DescriptionTextView
import com.shoptalk.eu.mobile.R

class ViewChipsBinding(val root: View) {
    val clPicker: ConstraintLayout = root.findViewById(R.id.clPicker)
    val cvSelectedChips: ChipView = root.findViewById(R.id.cvSelectedChips)
    val tvLabelSS: DescriptionTextView = root.findViewById(R.id.tvLabelSS)
    val tvValue: AppCompatTextView = root.findViewById(R.id.tvValue)
    val tvError: AppCompatTextView = root.findViewById(R.id.tvError)
    val viewSideDivider: View = root.findViewById(R.id.viewSideDivider)
    val viewSideDividerPadding: View = root.findViewById(R.id.viewSideDividerPadding)
    val ivDown: AppCompatImageView = root.findViewById(R.id.ivDown)
    /**
     * Casts root itself instead of searching for a child, so singleSelectOption is the same object
     * as root. bind throws ClassCastException unless the view passed in is a ConstraintLayout.
     */
    val singleSelectOption: ConstraintLayout = root as ConstraintLayout
    val tvChipsCount: MaterialTextView = root.findViewById(R.id.tvChipsCount)

    companion object {
        fun bind(view: View) = ViewChipsBinding(view)
    }
}
