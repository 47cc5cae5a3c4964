/*
 * Robolectric tests for the profile-picture options dialog, run against a TestApp and its event
 * server. Each test stores registration data that has a photo URL, launches the main activity and
 * navigates to the profile-picture route. It then builds the host activity from the intent that
 * navigation started. After that it taps update, delete or camera and checks both the server's
 * user record and the locally stored registration data. options() must run before pick() or any
 * host check, because it assigns host.
 */
package app.profile

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.texts
import app.testing.waitUntil
import com.github.dhaval2404.imagepicker.ImagePicker
import com.github.dhaval2404.imagepicker.ImagePickerActivity
import com.norrovan.core.classes.RegData
import com.shoptalk.eu.mobile.R
import more.MoreHostActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import server.EventServer
import server.obj
import java.io.File

/**
 * Native graphics mode makes bitmap work run on real pixel data, so picked files are handled as
 * real images rather than stubs.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProfilePictureOptionsDialogTest {
    /**
     * JUnit creates a new instance for each test method, so every test gets its own app and server
     * state, and tearDown stops that app.
     */
    private val app = TestApp()
    /**
     * This is assigned only in options(); reading it before then throws an uninitialized-property
     * exception.
     */
    private lateinit var host: MoreHostActivity

    @After
    fun tearDown() = app.stop()

    /**
     * Reads the registration map of the first user in the server's "users" list, which is the
     * server-side record the assertions compare against.
     */
    private fun anna() = (app.server.db["users"] as List<*>).first().obj()["registration"].obj()

    /** The picture options opened through their route, signed in as Anna (with her photo). */
    private fun options(): View {
        // Saved before launch so the app starts signed in, with a photo URL that points at a file
        // on the test server.
        app.graph.appDataStore.saveRegData(RegData(regKey = "reg-anna", lang = "en", profileImageUrl = "${app.server.origin}/files/anna.png"))
        // The readiness condition ignores its argument and holds once the server has seen a
        // request whose path ends in /config.
        val main = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        main.activityNavigationHandler.navigate(main, Route(Screen.PROFILE_PICTURE))
        // Navigation only records the start of the host activity, so the recorded intent is taken
        // and driven through create, start and resume by hand.
        host = Robolectric.buildActivity(MoreHostActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        // The dialog is found by its class-name tag, and the !! fails the test at once if it is
        // not showing.
        return host.supportFragmentManager.findFragmentByTag(ProfilePictureOptionsDialog::class.java.name)!!.requireView()
    }

    /** Picks the album's picture with [bytes], as the picker hands it back. */
    private fun pick(options: View, bytes: ByteArray) {
        // CAMERA is granted up front, so a permission prompt cannot come between the tap and the
        // picker request.
        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        options.findViewById<View>(R.id.updatePhoto).performClick()
        // Peeks without consuming, so the request is still there for the next line to take.
        waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        val request = shadowOf(host).nextStartedActivityForResult
        assertEquals(ImagePickerActivity::class.java.name, request.intent.component!!.className)
        val file = File(host.cacheDir, "picked.jpg").apply { writeBytes(bytes) }
        // Answers the picker request the way the picker does, with RESULT_OK and a file Uri in the
        // data, pointing at bytes written to the cache directory.
        shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun aPickedPictureIsUploadedAndBecomesTheProfilePhoto() {
        // Uses a real PNG from the server's resources, so the upload passes as a picture.
        pick(options(), EventServer::class.java.getResourceAsStream("/server/files/anna.png")!!.readBytes())
        waitUntil { host.isFinishing }
        // The server keeps a {{host}} placeholder and names the first upload upload-1.jpeg. The
        // local store holds the same path with the real origin filled in.
        assertEquals("{{host}}/files/upload-1.jpeg", anna()["profileImageUrl"])
        assertEquals("${app.server.origin}/files/upload-1.jpeg", app.graph.appDataStore.regData()!!.profileImageUrl)
    }

    @Test
    fun anUploadThatIsNoPictureIsRefused() {
        val options = options()
        // Plain text bytes are not a picture. The failure text appears in the dialog, the server
        // keeps the old URL and the host stays open.
        pick(options, "not a picture".toByteArray())
        waitUntil { "Profile photo update failure" in texts(options.rootView) }
        assertEquals("{{host}}/files/anna.png", anna()["profileImageUrl"])
        assertTrue(!host.isFinishing)
    }

    @Test
    fun removesThePhoto() {
        // Deleting clears the URL both on the server and in the local registration data.
        options().findViewById<View>(R.id.deletePhoto).performClick()
        waitUntil { host.isFinishing }
        assertNull(anna()["profileImageUrl"])
        assertNull(app.graph.appDataStore.regData()!!.profileImageUrl)
    }

    @Test
    fun aPermanentlyDeniedCameraLeadsToTheSettingsAndAPickerErrorIsShown() {
        val options = options()
        options.findViewById<View>(R.id.camera).performClick()
        waitUntil { shadowOf(host).lastRequestedPermission != null }
        // Clears earlier starts, so the next started activity can only be the settings screen.
        shadowOf(host).clearNextStartedActivities()
        // Feeds back a denied result for CAMERA, which triggers the alert that points the user to
        // the settings.
        host.onRequestPermissionsResult(43, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Allow ShopTalk to use the camera in Settings.", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(host).peekNextStartedActivity() != null }
        val settings = shadowOf(host).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent opens the app-details page for the app's own package through a
        // package: URI.
        assertEquals("package:com.shoptalk.eu.mobile", settings.dataString)

        shadowOf(ApplicationProvider.getApplicationContext<android.app.Application>()).grantPermissions(Manifest.permission.CAMERA)
        Thread.sleep(600)
        options.findViewById<View>(R.id.camera).performClick()
        waitUntil { shadowOf(host).peekNextStartedActivityForResult() != null }
        val request = shadowOf(host).nextStartedActivityForResult
        // The camera button asks the picker for its camera provider through this string extra.
        assertEquals("CAMERA", request.intent.getStringExtra("extra.image_provider"))
        // A picker error with no data must also end in the failure text.
        shadowOf(host).receiveResult(request.intent, ImagePicker.RESULT_ERROR, null)
        waitUntil { "Profile photo update failure" in texts(options.rootView) }
    }
}
