/*
 * Robolectric tests of app start against the TestApp server. They cover the theme and status bar
 * colour, a forced update from the server's minimum version, copies and their language, request
 * headers, permission results and build info. started() launches the activity and returns once a
 * request to a path ending in /config has been made.
 */
package app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.Button
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.copies.UiCopyKey
import app.flavour.FlavourDataProvider
import app.permissions.PermissionResult
import app.style.ThemeColor
import app.testing.TestApp
import app.testing.dialogShown
import app.testing.waitUntil
import app.theme.ThemeBuilderProvider
import app.ui.BuildInfoProvider
import com.norrovan.base.permissions.PermissionState
import com.norrovan.core.classes.RegData
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(AndroidJUnit4::class)
class AppStartTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    private fun started() = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()

    @Test
    fun startsWithTheFlavourThemeAndStatusBarColour() {
        val activity = started()
        val blueDark = ContextCompat.getColor(activity, R.color.blue_dark)
        assertEquals(blueDark, activity.window.statusBarColor)
        // Delegates every FlavourDataProvider call to BuildInfoProvider except themeColor, so each
        // ThemeColor can be checked against its style on its own.
        val provider = { color: ThemeColor ->
            object : FlavourDataProvider by BuildInfoProvider(activity) { override fun themeColor() = color }
        }
        assertEquals(R.style.BlueTheme, ThemeBuilderProvider(provider(ThemeColor.BLUE)).get().build())
        assertEquals(R.style.BlackTheme, ThemeBuilderProvider(provider(ThemeColor.BLACK)).get().build())
        assertEquals(R.style.GreenTheme, ThemeBuilderProvider(provider(ThemeColor.GREEN)).get().build())
    }

    @Test
    fun aNewerMinimumVersionForcesTheUpdate() {
        // 2.1 is above the app's version 2.0 (see the build info test), so the update dialog must
        // appear.
        app.server.db["config"] = mutableMapOf("minimumVersion" to 2.1)
        val activity = started()
        waitUntil { dialogShown() }
        val dialog = ShadowDialog.getLatestDialog()
        // The dialog cannot be cancelled, and it is still showing after Update starts the store
        // intent.
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals("Update required", dialog.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("Update", dialog.findViewById<Button>(R.id.btUpdate).text.toString())
        dialog.findViewById<Button>(R.id.btUpdate).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // Update opens the market details URI for this app's own package.
        assertEquals("market://details?id=${activity.packageName}", intent.dataString)
        assertTrue(dialog.isShowing)
    }

    @Test
    fun anOlderMinimumVersionShowsNoDialog() {
        // A minimum equal to the app's 2.0 shows no dialog. Waiting for the /copies request gives
        // startup time to show one if it were going to.
        app.server.db["config"] = mutableMapOf("minimumVersion" to 2.0)
        started()
        waitUntil { app.server.requests.any { it.path.endsWith("/copies") } }
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun copiesFollowTheRegistrationLanguageAndTakeArguments() {
        started()
        val copies = app.graph.uiCopiesProvider
        assertEquals("Save", copies.getCopy(UiCopyKey.SAVE))
        // PLUS_MORE formats its argument, so 3 gives "+3".
        assertEquals("+3", copies.getCopy(UiCopyKey.PLUS_MORE, 3))
        // Saving reg data with lang "de" and reloading switches SAVE to German; LOGOUT still reads
        // "Logout" after the switch.
        app.graph.appDataStore.saveRegData(RegData(regKey = "reg-jonas", lang = "de"))
        copies.load()
        assertEquals("Speichern", copies[UiCopyKey.SAVE])
        assertEquals("Logout", copies.getCopy(UiCopyKey.LOGOUT))
    }

    @Test
    fun requestsCarryTheAppHeaders() {
        started()
        val first = app.server.requests.first()
        assertEquals("ANDROID", first.header("x-source"))
        // Before sign-in, regKey is sent empty and lang is absent. After sign-in, both carry the
        // registration's values.
        assertEquals("", first.header("regKey"))
        assertNull(first.header("lang"))
        app.signIn()
        app.graph.uiCopiesProvider.load()
        val last = app.server.requests.last()
        assertEquals("reg-anna", last.header("regKey"))
        assertEquals("en", last.header("lang"))
    }

    @Test
    fun permissionAnswersOnlyForRequestCode43() {
        val activity = started()
        val results = mutableListOf<List<PermissionResult>>()
        // Both permissions go into one request, and their results arrive together as a single
        // list.
        activity.permissionHelper.requestPermissions(arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO))
            .subscribe { results += it }
        val camera = Manifest.permission.CAMERA
        val audio = Manifest.permission.RECORD_AUDIO
        val denied = PackageManager.PERMISSION_DENIED
        // Results for request code 42 are ignored, so both permissions stay pending.
        activity.onRequestPermissionsResult(42, arrayOf(camera, audio), intArrayOf(denied, denied))
        assertTrue(results.isEmpty())
        assertEquals(2, activity.permissionHelper.pendingResults.size)

        shadowOf(activity).grantPermissions(audio)
        activity.onRequestPermissionsResult(43, arrayOf(camera, audio), intArrayOf(denied, PackageManager.PERMISSION_GRANTED))
        // Results come back in request order: the denied camera as DENIED_NOT_SHOWN and audio as
        // GRANTED. The pending results are then cleared.
        assertEquals(
            listOf(PermissionResult(camera, PermissionState.DENIED_NOT_SHOWN), PermissionResult(audio, PermissionState.GRANTED)),
            results.single(),
        )
        assertTrue(activity.permissionHelper.pendingResults.isEmpty())
    }

    @Test
    fun buildInfoAsTheCodeComputesIt() {
        val provider = BuildInfoProvider(started())
        assertEquals("Version 2.0 (9)", provider.versionInfo())
        // The base URL is the TestApp server's URL followed by ste24/api/.
        assertEquals(app.server.baseUrl + "ste24/api/", provider.baseUrl())
        assertEquals("prod-key", provider.environmentKey())
    }
}
