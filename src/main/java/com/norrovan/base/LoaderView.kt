/*
 * Linear layout that inflates the spinner loader layout into itself. The one-argument constructor
 * delegates with null attributes.
 */
package com.norrovan.base

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.shoptalk.eu.mobile.R

class LoaderView : LinearLayout {
    constructor(context: Context?) : this(context, null)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        View.inflate(context, R.layout.spin_kit_loader, this)
    }

}
