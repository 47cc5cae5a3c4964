package app.views

import android.view.View
import app.extensions.hide
import app.extensions.invisible
import app.extensions.show

/** The visibility helpers for callers that pass the view. */
object ViewVisibility {
    @JvmStatic fun show(view: View) = view.show()
    fun hide(view: View) = view.hide()
    fun invisible(view: View) = view.invisible()
}
