/*
 * Runs the More screen under Robolectric against a fake server. more() starts recording routes,
 * signs in with a registration key, launches the activity once a /config request has been made,
 * navigates to Screen.MORE and waits until the actions list has rows; it also sets the activity
 * field that moreView() reads. row() returns the list's attached child at an index. The tests
 * cover the profile header and actions, what each row tap opens along with the info tooltip and
 * analytics log, leaving by toolbar or system back and signing out, and the change photo hand-off
 * to MoreHostActivity.
 */
package more

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.navigation.EmailDialogArgs
import app.navigation.Route
import app.navigation.Screen
import app.profile.ProfilePictureOptionsDialog
import app.profile.model.ProductListParcel
import app.profile.products.ProductListFragment
import app.testing.TestApp
import app.testing.text
import app.testing.texts
import app.testing.waitUntil
import app.testing.windows
import app.ui.EmailDialogFragment
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MoreFragmentTest {
    private val app = TestApp()
    private lateinit var routes: List<Route>
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /** Signed in as [regKey], the More screen opened through its route, with its actions shown. */
    private fun more(regKey: String = "reg-anna"): View {
        routes = app.recordRoutes()
        app.signIn(regKey)
        activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.MORE))
        // Elvis binds tighter than the comparison, so a missing fragment, view or list counts as
        // zero rows and the wait keeps going.
        waitUntil { moreView()?.findViewById<RecyclerView>(R.id.rvRegActionContainer)?.childCount ?: 0 > 0 }
        return moreView()!!
    }

    /**
     * Returns null when no More fragment is present or it has no view, which the back tests use to
     * detect that the screen has closed.
     */
    private fun moreView() = activity.supportFragmentManager.findFragmentByTag(MoreFragment::class.java.name)?.view

    private fun row(view: View, index: Int) = view.findViewById<RecyclerView>(R.id.rvRegActionContainer).getChildAt(index)

    @Test
    fun showsTheRegistrationWithItsActions() {
        val view = more()
        assertEquals("Anna Berg", view.text(R.id.tvName))
        assertEquals("anna@example.com", view.text(R.id.tvEmail))
        assertEquals("Logout", view.text(R.id.tvLogOut))
        assertEquals("Version 2.0 (9)", view.text(R.id.tvBuildInfo))
        // This registration shows no pending approval tag; the registration in the back test shows
        // it.
        assertEquals(View.GONE, view.findViewById<View>(R.id.mbPendingApprovalTag).visibility)
        // The loader is waited out before the action rows are read.
        waitUntil { view.findViewById<View>(R.id.ivLoader).visibility == View.GONE }
        assertEquals(listOf("Work e-mail", "My products", "Company profile"), (0..2).map { row(view, it).text(R.id.tvAction) })
        assertEquals(View.VISIBLE, row(view, 0).findViewById<View>(R.id.ivInfo).visibility)
        assertEquals(View.GONE, row(view, 1).findViewById<View>(R.id.ivInfo).visibility)
        assertEquals(View.GONE, row(view, 0).findViewById<View>(R.id.tvActionNotSupported).visibility)
        // Only the third row carries the desktop-only label, and only the first row has an info
        // icon.
        assertEquals("Supported on desktop", row(view, 2).text(R.id.tvActionNotSupported))
    }

    @Test
    fun aRowTapOpensWhatItsTypeNamesAndTheInfoIconShowsTheTooltip() {
        val view = more()
        row(view, 0).findViewById<View>(R.id.ivInfo).performClick()
        val tooltip = "Meeting confirmations go to this address."
        // The tooltip may open in a separate window, so every window's text is searched.
        waitUntil { windows().any { tooltip in texts(it) } }

        row(view, 0).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(EmailDialogFragment::class.java.name) != null }
        val email = activity.supportFragmentManager.findFragmentByTag(EmailDialogFragment::class.java.name)!!
        // The e-mail dialog receives the row's label and the current address as its arguments.
        assertEquals(EmailDialogArgs("Work e-mail", "anna@example.com"), email.requireArguments().getParcelable<EmailDialogArgs>(EmailDialogArgs::class.java.name))
        email.requireView().findViewById<TextView>(R.id.etEmail).text = "anna.berg@example.com"
        email.requireView().findViewById<View>(R.id.btSave).performClick()
        waitUntil { view.text(R.id.tvEmail) == "anna.berg@example.com" }
        // Robolectric's ShadowLog captures the analytics entry for the EMAIL action under the
        // "Analytics" tag.
        assertTrue(ShadowLog.getLogsForTag("Analytics").any { it.msg == "more_action {type=EMAIL}" })

        row(view, 2).performClick()
        // The unsupported row shows its message on screen.
        waitUntil { "Supported on desktop" in texts(activity.window.decorView) }
        row(view, 1).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(ProductListFragment::class.java.name)?.view != null }
        val products = activity.supportFragmentManager.findFragmentByTag(ProductListFragment::class.java.name)!!
        // The product list fragment receives a ProductListParcel with the values checked here.
        assertEquals(ProductListParcel(3, 1, "Save"), products.requireArguments().getParcelable<ProductListParcel>(ProductListParcel::class.java.name))
    }

    @Test
    fun backLeavesTheScreenAndSignOutForgetsTheRegistration() {
        var view = more("reg-jonas")
        // This registration carries the pending approval tag with its review text.
        assertEquals("Review required", view.text(R.id.mbPendingApprovalTag))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.mbPendingApprovalTag).visibility)
        // The toolbar back button and the system back dispatcher both close the screen.
        view.findViewById<View>(R.id.tbBack).performClick()
        waitUntil { moreView() == null }

        activity.activityNavigationHandler.navigate(activity, Route(Screen.MORE))
        waitUntil { moreView() != null }
        activity.onBackPressedDispatcher.onBackPressed()
        waitUntil { moreView() == null }

        activity.activityNavigationHandler.navigate(activity, Route(Screen.MORE))
        // On this registration's third visit, the wait is for a list of exactly one row before
        // sign-out is tapped.
        waitUntil { moreView()?.findViewById<RecyclerView>(R.id.rvRegActionContainer)?.childCount == 1 }
        moreView()!!.findViewById<View>(R.id.rlSignOut).performClick()
        waitUntil { routes.last() == Route(Screen.LOGIN) }
        // Signing out routes to login and clears the stored registration.
        assertNull(app.graph.appDataStore.regData())
    }

    @Test
    fun changePhotoOpensThePictureOptions() {
        val view = more()
        view.findViewById<View>(R.id.changePhoto).performClick()
        waitUntil { true }
        // nextStartedActivity takes the intent that tapping change photo started and removes it
        // from Robolectric's queue.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MoreHostActivity::class.java.name, intent.component!!.className)
        // Building MoreHostActivity from that intent shows the picture options dialog it opens.
        val host = Robolectric.buildActivity(MoreHostActivity::class.java, intent).setup().get()
        val options = host.supportFragmentManager.findFragmentByTag(ProfilePictureOptionsDialog::class.java.name)!!.requireView()
        assertEquals(listOf("Use camera", "Use photo album", "Remove image", "Cancel"), texts(options))
        options.findViewById<View>(R.id.cancel).performClick()
        // Cancel dismisses the options and finishes the host activity.
        waitUntil { host.isFinishing }
    }
}
