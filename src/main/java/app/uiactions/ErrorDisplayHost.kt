package app.uiactions

import androidx.fragment.app.Fragment
import io.reactivex.rxjava3.core.Observable

/** A screen that shows errors with an action while it is visible. */
interface ErrorDisplayHost {
    fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        onAction: (() -> Unit)?,
    )
}
