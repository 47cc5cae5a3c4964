/*
 * Short View helpers for visibility and enabled state, and for hiding the soft keyboard. hide sets
 * GONE, which frees the view's layout space, while invisible keeps that space. setVisibleOrGone
 * switches between VISIBLE and GONE.
 */
package app.extensions

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.invisible() {
    visibility = View.INVISIBLE
}

fun View.setVisibleOrGone(visible: Boolean) = if (visible) show() else hide()

fun View.enable() {
    isEnabled = true
}

fun View.disable() {
    isEnabled = false
}

fun View.hideKeyboard() {
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(windowToken, 0)
}

fun Activity.hideKeyboard() {
    (currentFocus ?: window.decorView).hideKeyboard()
}
