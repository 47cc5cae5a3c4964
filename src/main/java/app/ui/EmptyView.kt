/*
 * A ConstraintLayout that inflates the empty_view layout into itself on construction.
 */
package app.ui

import android.content.Context
import androidx.constraintlayout.widget.ConstraintLayout
import com.shoptalk.eu.mobile.R

class EmptyView(context: Context) : ConstraintLayout(context) {
  init {
    inflate(context, R.layout.empty_view, this)
  }
}
