package actionui

import androidx.fragment.app.Fragment
import app.copies.UiCopiesProvider
import app.uiactions.FragmentActionEvent
import io.reactivex.rxjava3.core.Observable

/** A screen that shows its view model's action events (loading, messages, errors). */
interface FragmentActionUi {
    fun bindActionHelper(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        observable: Observable<FragmentActionEvent>,
        changeLanguageObservable: Observable<Boolean>?,
    )
}
