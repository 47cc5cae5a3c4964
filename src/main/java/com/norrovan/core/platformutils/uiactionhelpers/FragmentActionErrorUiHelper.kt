package com.norrovan.core.platformutils.uiactionhelpers

import androidx.fragment.app.Fragment
import app.uiactions.ErrorDisplayHost
import com.google.android.material.snackbar.Snackbar
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.Disposable

/**
 * Shows an error on a screen with an action button; it goes when the action is tapped or the
 * screen is hidden.
 */
class FragmentActionErrorUiHelper : ErrorDisplayHost {
    private var hiddenSubscription: Disposable? = null

    override fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        onAction: (() -> Unit)?,
    ) {
        val snackbar = Snackbar.make(fragment.requireView(), errorMessage, Snackbar.LENGTH_INDEFINITE)
            .setAction(actionButtonCopyText) { onAction?.invoke() }
        hiddenSubscription?.dispose()
        hiddenSubscription = hiddenFragmentObservable.filter { it }.subscribe { snackbar.dismiss() }
        snackbar.show()
    }
}
