/*
 * Inflates the error layout into itself and fills its message and retry button on demand; the
 * ErrorState overload passes the state's message to the text overload.
 */
package com.norrovan.base

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import app.ui.ErrorState
import com.shoptalk.eu.mobile.R

/** A screen's error or empty state: a message and a retry button. */
class ErrorView(context: Context) : FrameLayout(context) {
    init {
        // Attaches the layout to this view, so the findViewById calls below search inside it.
        View.inflate(context, R.layout.view_error, this)
    }

    fun showError(message: CharSequence, retryText: String, onRetry: () -> Unit) {
        findViewById<TextView>(R.id.tvErrorText2).text = message
        findViewById<TextView>(R.id.bErrorRetry).apply {
            text = retryText
            // Replaces any earlier retry listener, so only the latest onRetry runs.
            setOnClickListener { onRetry() }
        }
    }

    fun showError(state: ErrorState, retryText: String, onRetry: () -> Unit) = showError(state.message, retryText, onRetry)
}
