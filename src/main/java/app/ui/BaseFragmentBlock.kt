package app.ui

import app.screen.ScreenController

/** The work a resumed screen hands to its controller, off the main thread. */
@Suppress("FunctionName")
fun BaseFragmentBlock(controller: ScreenController) = controller.onScreenResumed()
