package app.views

import android.view.View
import app.extensions.hide
import app.extensions.invisible
import app.extensions.show

/** The visibility helpers for callers that pass the view. */
object ViewVisibility {
    fun show(view: View) = view.show()
    fun visible(view: View) = view.show()
    fun hide(view: View) = view.hide()
    fun gone(view: View) = view.hide()
    fun conceal(view: View) = view.hide()
    fun invisible(view: View) = view.invisible()
    @JvmStatic fun apply(view: View) = view.show()
}
