package app.ui

import app.screen.ScreenController

/** A screen shown as a dialog, with the screens' dependencies; its controller comes from screenController(). */
abstract class BaseDialogFragment : BaseFragment() {
    abstract fun screenController(): ScreenController?

    override val controller: ScreenController? get() = screenController()
}
