/*
 * Dialog and link helpers: resolving a colour from the theme, building a message dialog with up to
 * two coloured buttons, and opening a URL through a view intent. showTwoButtonDialog forwards to
 * twoButtonDialog, always with a negative button and the no-op negative action.
 */
package app.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.dialogs.DialogStyles

object DialogUtils {
    /** The colour that the theme gives [attr]. */
    @ColorInt
    fun resolveColor(context: Context, @AttrRes attr: Int): Int {
        val value = TypedValue()
        // Passing true follows references, so for an attribute set to a colour, data holds that
        // colour and not a resource id.
        context.theme.resolveAttribute(attr, value, true)
        // If the theme lacks the attribute, the data of a fresh TypedValue is returned as it is.
        return value.data
    }

    /**
     * A message with a positive and an optional negative button, each in its style; the actions run
     * when their button is tapped, and the dialog closes.
     */
    fun twoButtonDialog(
        context: Context,
        message: CharSequence,
        positiveText: String,
        negativeText: String?,
        cancelable: Boolean,
        positiveStyle: DialogStyles,
        negativeStyle: DialogStyles,
        onPositive: () -> Unit,
        onNegative: () -> Unit = {},
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context)
            .setMessage(message)
            .setCancelable(cancelable)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .apply { if (negativeText != null) setNegativeButton(negativeText) { _, _ -> onNegative() } }
            .create()
        // The dialog's buttons exist only once it is shown, so their colours are set after show.
        dialog.show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, positiveStyle.textColor))
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, negativeStyle.textColor))
        return dialog
    }

    fun showTwoButtonDialog(
        fragment: Fragment,
        context: Context,
        message: String,
        positiveText: String,
        negativeText: String,
        cancelable: Boolean = true,
        positiveStyle: DialogStyles,
        negativeStyle: DialogStyles,
        dismissOnClick: Boolean = true,
        onPositiveClick: () -> Unit,
    ) = twoButtonDialog(context, message, positiveText, negativeText, cancelable, positiveStyle, negativeStyle, onPositiveClick)

    /** Opens [url] in the browser. */
    fun openUrl(context: Context, fragmentManager: FragmentManager, url: String) {
        // startActivity throws ActivityNotFoundException when no app can view the URL.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}
