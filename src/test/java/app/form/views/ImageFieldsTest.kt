/*
 * Robolectric tests for the feedback form's single-image, multi-image and file-list fields, with
 * the in-process server receiving the uploads. form grants the camera permission unless told not
 * to, signs in, launches once the server has served a /config request, navigates to the feedback
 * form and waits for the rows to exist. Rows are found by tag, and each row's upload options sheet
 * by a tag in its host fragment's child fragment manager. pick stands in for the image picker: it
 * taps a sheet option, waits for the started activity-for-result and returns a temporary file URI
 * with the given result code.
 */
package app.form.views

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.formbuilder.ui.FormElementView
import app.navigation.Route
import app.navigation.Screen
import app.network.ApiException
import app.testing.TestApp
import app.testing.dialog
import app.testing.text
import app.testing.waitUntil
import com.github.dhaval2404.imagepicker.ImagePicker
import com.google.android.material.R as MaterialR
import com.norrovan.feedback.ui.host.FeedbackFormArgs
import com.norrovan.feedback.ui.host.FeedbackHostKind
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.EventServer
import java.io.File

@RunWith(AndroidJUnit4::class)
class ImageFieldsTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity
    /**
     * Sample picture bytes come from a classpath resource; the non-null assertion fails
     * construction if the resource is missing.
     */
    private val picture = EventServer::class.java.getResourceAsStream("/server/files/anna.png")!!.readBytes()

    @After
    fun tearDown() = app.stop()

    /**
     * Grants through Robolectric's application shadow; form(camera = false) skips this to exercise
     * the refused path.
     */
    private fun grantCamera() = shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.CAMERA)

    private fun form(camera: Boolean = true): View {
        if (camera) grantCamera()
        app.signIn()
        activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.FEEDBACK_FORM, FeedbackFormArgs(FeedbackHostKind.EVENT_PROGRAM, "1")))
        // The documents row stands for the form being rendered; all three tests' rows come from
        // this form.
        waitUntil { activity.window.decorView.findViewWithTag<View>("documents") != null }
        return activity.window.decorView
    }

    /**
     * Returns a FormElementView of any element type; a tag on another kind of view fails with
     * ClassCastException.
     */
    private fun View.row(tag: String): FormElementView<*> = findViewWithTag(tag)
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Returns null while no sheet is open, which tests use to check that a tap opened nothing.
     */
    private fun openSheet(row: View) =
        FragmentManager.findFragment<Fragment>(row).childFragmentManager.findFragmentByTag("imageupload.ImageUploadOptionsFragment")

    /** Taps [target] and returns the upload options it opens. */
    private fun sheet(target: View): View {
        target.performClick()
        // Waiting for attachment to the window, not just a view, ensures the sheet's buttons can
        // be clicked.
        waitUntil { openSheet(target)?.view?.isAttachedToWindow == true }
        return openSheet(target)!!.requireView()
    }

    /** Taps [id] on the sheet and answers the picker it starts with [bytes]. */
    private fun pick(sheet: View, id: Int, bytes: ByteArray?, result: Int = Activity.RESULT_OK) {
        sheet.click(id)
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // nanoTime keeps each picked file's name distinct; null bytes become an empty file, used
        // for the failed pick.
        val file = File(activity.cacheDir, "picked${System.nanoTime()}").apply { writeBytes(bytes ?: byteArrayOf()) }
        // nextStartedActivityForResult consumes the pending request, so a later pick waits for a
        // new one.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, result, Intent().setData(Uri.fromFile(file)))
    }

    @Test
    fun imageFieldUploadsShowsFullScreenAndRemoves() {
        val row = form().row("standPhoto")
        // The description shows the field's recommended size limits.
        assertEquals("Recommended: ratio 16:9, 1600 x 900, up to 2 MB", row.text(R.id.tvDescription))
        pick(sheet(row.findViewById(R.id.clSingleImage)), R.id.updatePhoto, picture)
        waitUntil { row.findViewById<View>(R.id.clImage).visibility == View.VISIBLE }
        // The answer's last path segment is the server's file key, and the stored entry's first
        // element is checked as the type.
        assertEquals("image/jpeg", app.server.files[(row.formElement.answer() as String).substringAfterLast('/')]!!.first)
        // Tapping the image opens a full-screen viewer dialog, closed by its close button.
        row.click(R.id.clSingleImage)
        waitUntil { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.ivCloseImageView) != null }
        val viewer = ShadowDialog.getLatestDialog()
        viewer.findViewById<View>(R.id.ivCloseImageView).performClick()
        waitUntil { !viewer.isShowing }
        // Removing the image restores the upload area and clears the answer to null.
        row.click(R.id.ivClose)
        waitUntil { row.findViewById<View>(R.id.clUploadImage).visibility == View.VISIBLE }
        assertNull(row.formElement.answer())
    }

    @Test
    fun multiImageFieldAddsUpToItsMaximumAndRemoves() {
        val form = form()
        val row = form.row("gallery")
        // The image list stays hidden while empty, and submitting leaves the required error on the
        // row.
        assertEquals(View.GONE, row.findViewById<View>(R.id.rvImages).visibility)
        form.click(R.id.btnSubmit)
        waitUntil { row.text(R.id.tvError) == "Required" }
        pick(sheet(row.findViewById(R.id.clUploadImage)), R.id.updatePhoto, picture)
        // The counter reads added / maximum; this field allows two images and shows an indicator
        // once one exists.
        waitUntil { row.text(R.id.tvImageCount) == "1 / 2" }
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.indicator).visibility)
        pick(sheet(row.findViewById(R.id.clAddImage)), R.id.updatePhoto, picture)
        waitUntil { row.text(R.id.tvImageCount) == "2 / 2" }
        // At the maximum the add control is dimmed to half alpha and tapping it opens no sheet.
        assertEquals(0.5f, row.findViewById<View>(R.id.tvAddImage).alpha)
        row.click(R.id.clAddImage)
        waitUntil { openSheet(row) == null }
        val images = row.findViewById<RecyclerView>(R.id.rvImages)
        waitUntil { images.childCount > 0 }
        // Removing an image drops the count back to one of two.
        images.getChildAt(0).click(R.id.ivClose)
        waitUntil { row.text(R.id.tvImageCount) == "1 / 2" }
    }

    @Test
    fun fileListTakesPdfsAndPicturesUpToItsMaximum() {
        val row = form().row("documents")
        val list = row.findViewById<RecyclerView>(R.id.rvFiles)
        // An empty list shows one add tile, whose sheet hides removeFile because nothing is there
        // to remove.
        waitUntil { list.childCount == 1 }
        var sheet = sheet(list.getChildAt(0))
        assertEquals(View.GONE, sheet.findViewById<View>(R.id.removeFile).visibility)
        // A PDF header is enough for the PDF option; each added file appears before the add tile,
        // so the list grows to two.
        pick(sheet, R.id.updatePdf, "%PDF-1.4".toByteArray())
        waitUntil { list.childCount == 2 }
        Thread.sleep(600)
        pick(sheet(list.getChildAt(1)), R.id.updatePhoto, picture)
        waitUntil { list.childCount == 3 }
        // After two files the list has three tiles: the PDF shows the PDF icon and the trailing
        // add tile is no longer clickable.
        assertEquals(R.drawable.ic_pdf_picture, shadowOf(list.getChildAt(0).findViewById<ImageView>(R.id.ivFile).drawable).createdFromResId)
        assertFalse(list.getChildAt(2).isClickable)
        sheet = sheet(list.getChildAt(0).findViewById(R.id.cvFile))
        // An existing file's sheet is titled with its server file name and offers removal.
        assertEquals("upload-1.pdf", sheet.text(R.id.tvPickImageTitle))
        sheet.click(R.id.removeFile)
        // Removing the PDF leaves a single answer, the picture's upload.
        waitUntil { list.childCount == 2 && (row.formElement.answer() as List<*>).single().toString().endsWith("upload-2.jpeg") }
        list.getChildAt(0).click(R.id.ivClose)
        // Removing the last file makes the answer null rather than an empty list.
        waitUntil { row.formElement.answer() == null }
    }

    @Test
    fun blockedCameraLeadsToTheSettingsAndAFailedPickShowsAnError() {
        val row = form(camera = false).row("standPhoto")
        val sheet = sheet(row.findViewById(R.id.clSingleImage))
        sheet.click(R.id.camera)
        // Choosing the camera without permission makes the activity request it.
        waitUntil { shadowOf(activity).lastRequestedPermission != null }
        // Delivers a camera denial straight to the activity's permission callback.
        activity.onRequestPermissionsResult(43, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        // The dialog's positive button opens this app's details page in system settings.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity()?.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS }
        shadowOf(activity).clearNextStartedActivities()
        // The error result comes back with an empty file, which the sheet reports in a snackbar.
        grantCamera()
        pick(sheet, R.id.updatePhoto, null, ImagePicker.RESULT_ERROR)
        waitUntil { sheet.rootView.findViewById<TextView>(MaterialR.id.snackbar_text)?.text == "Image pick failure" }
        (openSheet(row) as DialogFragment).dismiss()
        // Dismissing the sheet without an image leaves the field showing its required error.
        waitUntil { row.text(R.id.tvError) == "Required" }
    }
}
