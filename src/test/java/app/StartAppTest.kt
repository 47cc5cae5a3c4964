/*
 * Launches the app through TestApp, takes the single fragment the launcher shows, and passes only
 * if it is LoginFragment and a visible "Log in" text or hint is found. The app is stopped in the
 * finally block, so a failed assertion still shuts it down.
 */
package app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.testing.TestApp
import app.testing.waitUntil
import login.LoginFragment
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** The README's start command: the stand-in server, the launcher, and what its first screen shows. */
@RunWith(AndroidJUnit4::class)
class StartAppTest {
    @Test
    fun startShowsTheLoginScreen() {
        val app = TestApp()
        try {
            val activity = app.launch().get()
            // single() fails the test when the first screen holds no fragment or more than one.
            val screen = activity.supportFragmentManager.fragments.single()
            // The fragment can exist before its view is created, so the text walk waits for a
            // view.
            waitUntil { screen.view != null }
            val texts = visibleTexts(screen.requireView())
            println("First screen: ${screen.javaClass.simpleName}\n" + texts.joinToString("\n") { "  $it" })
            assertTrue(screen is LoginFragment && "Log in" in texts)
        } finally {
            app.stop()
        }
    }

    /**
     * Walks depth first: a view that is not VISIBLE drops its whole subtree. A TextView gives its
     * non-blank text and its hint, so a field with no text but a "Log in" hint still counts.
     */
    private fun visibleTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() }, view.hint?.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
