package actions

import androidx.fragment.app.Fragment
import app.copies.UiCopiesProvider
import app.uiactions.FragmentActionEvent
import io.reactivex.rxjava3.core.Observable

/** A screen that shows its view model's action events while it is visible. */
interface FragmentActionUi {
    fun observeActions(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        flag: Observable<Boolean>?,
    )
}
