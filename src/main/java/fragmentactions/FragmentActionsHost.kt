package fragmentactions

import androidx.fragment.app.Fragment
import app.copies.UiCopiesProvider
import app.uiactions.FragmentActionEvent
import io.reactivex.rxjava3.core.Observable

/** A screen that shows its view model's action events while it is visible. */
interface FragmentActionsHost {
    fun bindFragmentActions(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?,
    )
}

/** A screen that shows an error with one action. */
interface ErrorDialogHost {
    fun showErrorDialog(
        fragment: Fragment,
        hiddenFragmentObservable: Observable<Boolean>,
        errorMessage: CharSequence,
        actionButtonCopyText: String,
        action: (() -> Unit)?,
    )
}
