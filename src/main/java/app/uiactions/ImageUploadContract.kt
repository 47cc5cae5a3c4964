package app.uiactions

import androidx.fragment.app.Fragment
import app.chooser.FileChooser
import app.copies.UiCopiesProvider
import io.reactivex.rxjava3.core.Observable

/** A screen that uploads picked files: its chooser, and its permission and action handling. */
interface ImageUploadContract {
    fun getFileChooser(): FileChooser?

    fun setupPermissionHandling(
        fragment: Fragment,
        uiCopiesProvider: UiCopiesProvider?,
        actionObservable: Observable<FragmentActionEvent>?,
        hiddenFragmentObservable: Observable<Boolean>?,
    )
}
