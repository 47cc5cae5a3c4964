/*
 * Turns a screen's stream of FragmentActionEvents into UI while the screen is not hidden and has a
 * view. bindActionUi first subscribes to the hidden stream, which tracks a flag and dismisses
 * everything on hide. It then subscribes to the event stream on the main thread. One progress
 * dialog is kept and each new snackbar replaces the previous one. clear ends the subscriptions and
 * removes what is shown.
 */
package com.norrovan.core.platformutils.uiactionhelpers

import android.app.Dialog
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.copies.UiCopiesProvider
import app.copies.UiCopyKey
import app.inject.Injector
import app.uiactions.FragmentActionEvent
import app.uiactions.RouteEvent
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import schedule.showNoteDialog

/**
 * Shows a screen's action events while it is visible: a progress dialog for Loading, a snackbar for
 * Message and for Error (with its action), the note dialog for Note; a RouteEvent opens its route. Hiding
 * the screen takes them away.
 */
class FragmentActionUiHelper {
    /**
     * Shared by every bindActionUi call on this helper.
     */
    private val disposables = CompositeDisposable()
    private var progress: Dialog? = null
    private var snackbar: Snackbar? = null

    fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>?,
        hiddenFragmentObservable: Observable<Boolean>?,
    ) {
        // Local to this call, so each binding tracks its own hidden flag, starting as visible.
        var hidden = false
        // With no hidden stream, the screen counts as always visible.
        hiddenFragmentObservable?.let { stream ->
            disposables.add(stream.subscribe { hidden = it; if (it) dismiss() })
        }
        // A null event stream still leaves the hidden subscription in place.
        observable ?: return
        // Events that arrive while hidden or before the view exists are dropped, not queued; the
        // view check is what requireView below relies on.
        disposables.add(
            observable.observeOn(AndroidSchedulers.mainThread()).filter { !hidden && fragment.view != null }.subscribe { event ->
                when (event) {
                    is FragmentActionEvent.Loading -> if (event.visible) showProgress(fragment) else dismissProgress()
                    is FragmentActionEvent.Message -> show(Snackbar.make(fragment.requireView(), event.text, Snackbar.LENGTH_LONG))
                    is FragmentActionEvent.Error -> {
                        // An error ends any loading state first, so the progress dialog doesn't
                        // stay up over the message.
                        dismissProgress()
                        // Falls back to the OK copy; with no copies provider, the button text is
                        // empty.
                        val actionText = event.actionText ?: uiCopiesProvider?.getCopy(UiCopyKey.OK).orEmpty()
                        // Indefinite, so it stays until its action is tapped, another snackbar
                        // replaces it, or the screen hides.
                        show(Snackbar.make(fragment.requireView(), event.message, Snackbar.LENGTH_INDEFINITE)
                            .setAction(actionText) { event.action?.invoke() })
                    }
                    is FragmentActionEvent.Note -> uiCopiesProvider?.let { showNoteDialog(fragment.requireContext(), it, event.note, event.onSave) }
                    is RouteEvent -> Injector.graph(fragment.requireContext()).activityNavigationHandler.navigate(fragment.requireActivity(), event.route)
                }
            }
        )
    }

    /**
     * Dismisses the current snackbar before showing the next, so only one is tracked and dismiss
     * can reach it.
     */
    private fun show(next: Snackbar) {
        snackbar?.dismiss()
        snackbar = next.also { it.show() }
    }

    private fun showProgress(fragment: Fragment) {
        // A second visible Loading while a dialog is up is ignored rather than stacking dialogs.
        if (progress == null) {
            // Not cancelable, so only a hidden Loading, an Error, dismiss or clear removes it.
            progress = AlertDialog.Builder(fragment.requireContext()).setView(ProgressBar(fragment.requireContext()))
                .setCancelable(false).show()
        }
    }

    private fun dismissProgress() {
        progress?.dismiss()
        progress = null
    }

    /** Takes away what is shown. */
    fun dismiss() {
        dismissProgress()
        snackbar?.dismiss()
        snackbar = null
    }

    /** Ends the subscriptions and takes away what is shown. */
    fun clear() {
        // Uses clear rather than dispose, so later bindActionUi calls can add new subscriptions.
        disposables.clear()
        dismiss()
    }
}
