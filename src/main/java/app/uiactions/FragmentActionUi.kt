package app.uiactions

import androidx.fragment.app.Fragment
import app.copies.UiCopiesProvider
import io.reactivex.rxjava3.core.Observable

/** A screen that shows its view model's action events while it is visible. */
interface FragmentActionUi {
    fun bindActionUi(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        hiddenFragmentObservable: Observable<Boolean>?,
    )
}
