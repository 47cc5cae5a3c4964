/*
 * Drives the login screen under Robolectric against a fake server. launch() starts recording
 * requested routes, starts MainActivity either plainly or from a given intent, and returns the
 * LoginFragment placed in R.id.container; logIn() fills both fields and taps the submit area. The
 * tests check the request body, the progress bar, the stored registration and copies, error
 * display, password visibility, the clear icons, the reset page, the copy texts and build info,
 * and a notification's screen forwarded after login.
 */
package login

import android.content.Intent
import android.graphics.Paint
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.copies.UiCopyKey
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.waitUntil
import com.norrovan.navigation.NotificationType
import com.shoptalk.eu.mobile.R
import deeplink.DeeplinkForwardAction
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class LoginFragmentTest {
    private val app = TestApp()
    private lateinit var routes: List<Route>
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /** Starts the app without a registration, recording the routes it requests; returns the login screen. */
    private fun launch(intent: Intent? = null): LoginFragment {
        // Recording starts before the activity does, so the initial login route is captured too.
        routes = app.recordRoutes()
        // With an intent, Robolectric builds the activity directly from it so its extras reach the
        // login screen.
        activity = if (intent == null) app.launch().get() else Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        waitUntil { activity.supportFragmentManager.findFragmentById(R.id.container)?.view != null }
        // The cast throws ClassCastException if the container holds any other fragment.
        return activity.supportFragmentManager.findFragmentById(R.id.container) as LoginFragment
    }

    private fun LoginFragment.logIn(username: String, password: String) {
        binding.etUname.setText(username)
        binding.etPass.setText(password)
        // The tap goes to this container, not to btLogin, which the tests only check for
        // visibility.
        binding.relativeLayout2.performClick()
    }

    @Test
    fun logsInWithTrimmedInputStoresTheRegistrationAndOpensTheDashboard() {
        val login = launch()
        val progress = mutableListOf<Int>()
        // observeForever records the progress bar's visibility at each loading change, giving
        // VISIBLE and then GONE for one login.
        ViewModelProvider(login)[LoginViewModel::class.java].loading.observeForever { progress += login.binding.pbLogin.visibility }
        // Surrounding spaces are trimmed from both fields before sending, as the request body
        // below shows.
        login.logIn("  jonas@example.com ", " geheim2 ")
        waitUntil { Route(Screen.DASHBOARD) in routes }
        // single() fails unless exactly one login request was made.
        val sent = app.server.requests.single { it.path.endsWith("/login") }.json()
        assertEquals(mapOf("username" to "jonas@example.com", "password" to "geheim2"), sent)
        assertEquals(listOf(View.VISIBLE, View.GONE), progress)
        assertEquals("reg-jonas", app.graph.appDataStore.regKey())
        // A successful login also fills the copies provider from the server, so SAVE resolves to
        // the server's text.
        assertEquals("Speichern", app.graph.uiCopiesProvider[UiCopyKey.SAVE])
    }

    @Test
    fun wrongCredentialsShowTheServersMessageAndStay() {
        val login = launch()
        login.logIn("anna@example.com", "secret2")
        waitUntil { login.binding.clError.visibility == View.VISIBLE }
        assertEquals("Invalid user name or password.", login.binding.tvError.text.toString())
        assertEquals(View.VISIBLE, login.binding.btLogin.visibility)
        // A rejected login stores no registration and requests no route beyond the login screen.
        assertNull(app.graph.appDataStore.regData())
        assertEquals(listOf(Screen.LOGIN), routes.map { it.screen })
    }

    @Test
    fun emptyFieldsAreRequiredWithoutAskingTheServer() {
        val login = launch()
        // A password of spaces trims to empty, so the error shows and no login request is sent.
        login.logIn("anna@example.com", "   ")
        waitUntil { login.binding.clError.visibility == View.VISIBLE }
        assertEquals("Required", login.binding.tvError.text.toString())
        assertTrue(app.server.requests.none { it.path.endsWith("/login") })
    }

    @Test
    fun theEyeShowsAndHidesThePasswordKeepingTheCursor() {
        val pass = launch().binding.etPass
        pass.setText("secret1")
        // Toggling the eye swaps the transformation method and keeps the cursor where it was: 3,
        // and then 5.
        pass.setSelection(3)
        pass.rootView.findViewById<View>(R.id.ivShowPwd).performClick()
        assertTrue(pass.transformationMethod is HideReturnsTransformationMethod)
        assertEquals(3, pass.selectionStart)
        pass.setSelection(5)
        pass.rootView.findViewById<View>(R.id.ivShowPwd).performClick()
        assertTrue(pass.transformationMethod is PasswordTransformationMethod)
        assertEquals(5, pass.selectionStart)
    }

    @Test
    fun clearIconsShowWithTextAndEmptyTheFields() {
        val binding = launch().binding
        binding.etUname.setText("anna")
        binding.etPass.setText("secret1")
        // Each clear icon shows only while its field has text, and clearing the user name leaves
        // the password as it was.
        waitUntil { binding.ivClearUname.visibility == View.VISIBLE }
        binding.ivClearUname.performClick()
        waitUntil { binding.etUname.text.isEmpty() }
        assertEquals(View.GONE, binding.ivClearUname.visibility)
        assertEquals("secret1", binding.etPass.text.toString())
        binding.ivClearPass.performClick()
        waitUntil { binding.etPass.text.isEmpty() }
    }

    @Test
    fun forgotPasswordOpensTheServersResetPage() {
        val login = launch()
        // The reset link is drawn with the underline paint flag.
        assertTrue(login.binding.tvForgetPwd.paintFlags and Paint.UNDERLINE_TEXT_FLAG != 0)
        login.binding.tvForgetPwd.performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The reset page is the server's base URL plus a fixed path, opened with ACTION_VIEW.
        assertEquals(app.server.baseUrl + "ste24/api/password/reset", intent.dataString)
    }

    @Test
    fun showsTheServersCopiesAndTheBuildInfo() {
        val binding = launch().binding
        assertEquals("Log in", binding.btLogin.text.toString())
        assertEquals("Your e-mail address", binding.etUname.hint.toString())
        assertEquals("Forgot password?", binding.tvForgetPwd.text.toString())
        assertEquals("User name", binding.tvEmail.text.toString())
        assertEquals("Password", binding.tvPassword.text.toString())
        // Build info reads as the version name followed by the version code in brackets.
        assertEquals("Version 2.0 (9)", binding.tvBuildInfo.text.toString())
    }

    @Test
    fun aTappedNotificationOpensItsScreenAfterLogIn() {
        val tapped = Intent(androidx.test.core.app.ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .putExtra(NotificationType.EXTRA, NotificationType.SCHEDULE_TIME_SESSION.name)
        val login = launch(tapped)
        // Before login the notification type is already mapped to the schedule listing screen and
        // kept as the forward action.
        assertEquals(DeeplinkForwardAction(Screen.SCHEDULE_LISTING), login.deeplinkForward)
        login.logIn("anna@example.com", "secret1")
        // After login the routes run LOGIN, DASHBOARD and then the forwarded screen: three in all.
        waitUntil { routes.size == 3 }
        assertEquals(listOf(Screen.LOGIN, Screen.DASHBOARD, Screen.SCHEDULE_LISTING), routes.map { it.screen })
    }
}
