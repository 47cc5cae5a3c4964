/*
 * Thin wrappers that all open a dialog through DialogUtils.twoButtonDialog. Each maps its own
 * arguments onto that call's message, button texts, cancelable flag, two button styles and
 * callbacks. A null second text is passed where the dialog has only one button.
 */
package app.extensions

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.dialogs.DialogStyles
import app.inject.Injector
import app.util.DialogUtils

/**
 * Only onConfirm reaches the dialog, so the negative button has no callback of its own; its style
 * defaults to SECONDARY.
 */
fun showDialog(
    context: Context,
    message: CharSequence,
    positiveText: String,
    negativeText: String?,
    cancelable: Boolean,
    positiveStyle: DialogStyles,
    negativeStyle: DialogStyles = DialogStyles.SECONDARY,
    dismissOnButtonClick: Boolean = true,
    onConfirm: () -> Unit,
) = DialogUtils.twoButtonDialog(context, message, positiveText, negativeText, cancelable, positiveStyle, negativeStyle, onConfirm)

/**
 * Always cancelable; the secondary button does nothing unless onSecondaryClick is given.
 */
fun showConfirmationDialog(
    context: Context,
    message: CharSequence,
    primaryButtonText: String,
    secondaryButtonText: String,
    primaryButtonStyle: DialogStyles,
    secondaryButtonStyle: DialogStyles,
    onSecondaryClick: () -> Unit = {},
    onPrimaryClick: () -> Unit,
) = DialogUtils.twoButtonDialog(context, message, primaryButtonText, secondaryButtonText, true, primaryButtonStyle, secondaryButtonStyle, onPrimaryClick, onSecondaryClick)

/** A message with an OK button. */
fun showMessageDialog(context: Context, fragmentManager: FragmentManager, message: String) =
    DialogUtils.twoButtonDialog(context, message, Injector.graph(context).uiCopiesProvider.getCopy(UiCopyKey.OK), null, true, DialogStyles.PRIMARY, DialogStyles.SECONDARY, {})

/** The text of [key] with one button that closes it. */
fun showCopyDialog(fragment: Fragment, context: Context, copies: UiCopiesProvider, key: Any, button: Any) =
    DialogUtils.twoButtonDialog(context, copies.getCopy(key), copies.getCopy(button), null, true, DialogStyles.PRIMARY, DialogStyles.SECONDARY, {})

/**
 * Unlike showDialog, passes both callbacks, so Settings runs onSettings and the second button runs
 * onCancel.
 */
fun showSettingsDialog(
    fragment: Fragment,
    context: Context,
    message: String,
    settingsText: String,
    cancelText: String,
    cancelable: Boolean,
    settingsStyle: DialogStyles,
    cancelStyle: DialogStyles,
    showProgress: Boolean,
    onSettings: () -> Unit,
    onCancel: () -> Unit,
) = DialogUtils.twoButtonDialog(context, message, settingsText, cancelText, cancelable, settingsStyle, cancelStyle, onSettings, onCancel)
