/*
 * Opens the e-mail edit dialog through the navigation handler, passing a label that contains
 * markup and a starting address. It then checks live validation and the clear button. Both invalid
 * saves must send no request to the server. A valid save must update the first user's registration
 * on the server and remove the dialog.
 */
package app.ui

import android.view.View
import android.widget.TextView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.navigation.EmailDialogArgs
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import server.obj

@RunWith(AndroidJUnit4::class)
class EmailDialogFragmentTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    @Test
    fun validatesAndSavesTheAddress() {
        // signIn must run before launch so the app starts signed in. The launch waits until a
        // request ending in /config has been made, not only until the first fragment shows.
        app.signIn()
        val activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        // The label holds a <b> tag; the check below expects "Work e-mail", so the tag is not
        // shown as literal text.
        activity.activityNavigationHandler.navigate(activity, Route(Screen.EDIT_EMAIL, EmailDialogArgs("Work <b>e-mail</b>", "anna@example.com")))
        waitUntil { activity.supportFragmentManager.findFragmentByTag(EmailDialogFragment::class.java.name)?.view != null }
        val dialog = activity.supportFragmentManager.findFragmentByTag(EmailDialogFragment::class.java.name) as EmailDialogFragment
        val view = dialog.requireView()
        val email = view.findViewById<TextView>(R.id.etEmail)
        val error = view.findViewById<TextView>(R.id.tvEmailError)
        assertEquals("Work e-mail", view.findViewById<TextView>(R.id.tvLabelEmail).text.toString())
        assertEquals("Save", view.findViewById<TextView>(R.id.btSave).text.toString())

        // "anna@" fails validation: the error shows, and the clear icon stays visible while the
        // field holds text.
        email.text = "anna@"
        waitUntil { error.visibility == View.VISIBLE }
        assertEquals("Please enter a valid e-mail address.", error.text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ivClearEt).visibility)
        // An invalid Save here must not send a request; this is checked later, together with the
        // empty case.
        view.findViewById<View>(R.id.btSave).performClick()
        // A condition that is already true idles the main looper exactly once, so the click's
        // handling runs.
        waitUntil { true }
        view.findViewById<View>(R.id.ivClearEt).performClick()
        // After clearing, the field is empty and the clear icon goes GONE.
        waitUntil { view.findViewById<View>(R.id.ivClearEt).visibility == View.GONE }
        // Sleeps so that this second Save click is not dropped by the app's click throttle.
        Thread.sleep(600)
        view.findViewById<View>(R.id.btSave).performClick()
        waitUntil { error.visibility == View.VISIBLE }
        // Neither the invalid save nor the empty save made a request to /profile/email.
        assertEquals(0, app.server.requests.count { it.path.endsWith("/profile/email") })

        email.text = "anna.berg@example.com"
        waitUntil { error.visibility == View.GONE }
        Thread.sleep(600)
        view.findViewById<View>(R.id.btSave).performClick()
        // The dialog counts as closed once it is being removed or is no longer added.
        waitUntil { dialog.isRemoving || !dialog.isAdded }
        // The check assumes that the server's first user is reg-anna's record.
        val anna = (app.server.db["users"] as List<*>).first().obj()
        assertEquals("anna.berg@example.com", anna["registration"].obj()["email"])
    }
}
