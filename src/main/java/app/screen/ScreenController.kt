package app.screen

/** What a screen's controller does when the screen comes back to the front. */
interface ScreenController {
    fun onScreenResumed()
}
