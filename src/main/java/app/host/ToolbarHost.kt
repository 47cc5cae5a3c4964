package app.host

import androidx.fragment.app.Fragment
import app.toolbar.ToolbarConfig
import io.reactivex.rxjava3.core.Observable

/** A screen that may set up the toolbar and shows errors with an action. */
interface ToolbarHost {
    fun getToolbarConfig(): ToolbarConfig?

    fun showError(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        retryLambda: (() -> Unit)?,
    )
}
