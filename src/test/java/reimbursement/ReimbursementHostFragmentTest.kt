/*
 * Robolectric tests that drive the reimbursement screen through a real MainActivity, backed by
 * TestApp's fake server, and check both the views and the server data the UI changed. `open` signs
 * in, launches the app, navigates to the REIMBURSEMENT route for one cId and waits for the host
 * fragment's view. `host`, `top`, `rows` and `row` then look things up again on each call: host
 * fragment, then the child fragment in its container, then that child's RecyclerView, then one
 * bound row. They rebuild these lookups every time because fragments are swapped as the tests
 * navigate.
 */
package reimbursement

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.navigation.Route
import app.navigation.Screen
import app.reimbursement.ReceiptDialogFragment
import app.reimbursement.ReceiptViewerFragment
import app.reimbursement.ReimbursementDetailsFragment
import app.testing.TestApp
import app.testing.dialog
import app.testing.text
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import model.ScheduleParcel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import overview.ReimbursementListFragment
import schedule.ScheduleFragment
import server.list
import server.objects
import java.io.File

@RunWith(AndroidJUnit4::class)
class ReimbursementHostFragmentTest {
    /**
     * JUnit 4 makes a new test-class instance for each test method, so every test gets its own
     * TestApp and fake server data.
     */
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    private fun open(cId: Long) {
        app.signIn()
        // The launch condition holds once the fake server has logged a request whose path ends in
        // /config, so navigation only starts after the app has asked for its config.
        activity = app.launch { _ -> app.server.requests.any { it.path.endsWith("/config") } }.get()
        waitUntil { true }
        // The cId picks the program in the fake data: 2 has two requests, 3 has meetings still to
        // come, and 7 has no program until the error test adds one.
        activity.activityNavigationHandler.navigate(activity, Route(Screen.REIMBURSEMENT, ScheduleParcel(cId)))
        // Later helpers dereference host() with !!, so nothing may run before the host's view
        // exists.
        waitUntil { host()?.view != null }
    }

    /**
     * The host is found by a tag equal to its class's full name, so this returns null once the
     * host is popped, which the first test waits for at its end.
     */
    private fun host() = activity.supportFragmentManager.findFragmentByTag(ReimbursementHostFragment::class.java.name)

    /**
     * The container holds one child at a time: the list, the details, the receipt viewer or the
     * schedule, depending on where navigation has got to.
     */
    private fun top(): Fragment? = host()?.childFragmentManager?.findFragmentById(R.id.flReimbursementContainer)

    /**
     * Throws if top() is null or its view has no rvReimbursement; both the list and the details
     * fragments have one.
     */
    private fun rows(): RecyclerView = top()!!.requireView().findViewById(R.id.rvReimbursement)

    /**
     * RecyclerView binds only rows near the viewport, so the row is scrolled to and then awaited
     * before its holder is read.
     */
    private fun row(position: Int): View {
        rows().scrollToPosition(position)
        waitUntil { rows().findViewHolderForAdapterPosition(position) != null }
        return rows().findViewHolderForAdapterPosition(position)!!.itemView
    }

    @Test
    fun showsTheUsersRequestsAndTheirDetailsAndBackPopsTheStack() {
        open(2)
        waitUntil { top() is ReimbursementListFragment && rows().adapter?.itemCount == 2 }
        assertEquals("My reimbursement title", host()!!.requireView().text(R.id.tvScreenTitle))
        assertEquals("Taxi to the venue", row(1).text(android.R.id.text1))
        assertEquals("Approved · EUR 35.00", row(1).text(android.R.id.text2))
        row(0).performClick()
        // The draft's details have 5 rows: status (0), amounts (1), two receipts (2 and 3, the
        // second a PDF) and payment mode (4).
        waitUntil { top() is ReimbursementDetailsFragment && rows().adapter?.itemCount == 5 }
        assertEquals("Draft", row(0).text(R.id.tvStatus))
        assertEquals("EUR 229.50", row(1).text(R.id.tvApprovedAmountLabel))
        assertEquals("Total claimed", row(1).text(R.id.tvApprovedAmount))
        assertEquals("Amount: EUR 89.50", row(2).text(R.id.tvReceiptAmount))
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.ivPdf).visibility)
        assertEquals(View.VISIBLE, row(3).findViewById<View>(R.id.ivDeleteReceipt).visibility)
        assertEquals("Selected: Bank transfer", row(4).text(R.id.tvSelectedPaymentMode))

        host()!!.requireView().findViewById<View>(R.id.ivBack).performClick()
        // Back from the details pops only the child stack and returns to the two-row list, not
        // leaving the host.
        waitUntil { top() is ReimbursementListFragment && rows().adapter?.itemCount == 2 }
        row(1).performClick()
        // The approved request has 4 rows, and its add and edit controls are GONE, so it can only
        // be read.
        waitUntil { top() is ReimbursementDetailsFragment && rows().adapter?.itemCount == 4 }
        assertEquals("EUR 30.00 / EUR 35.00", row(1).text(R.id.tvApprovedAmountLabel))
        assertEquals(View.GONE, row(1).findViewById<View>(R.id.tvAddReceipt).visibility)
        assertEquals(View.GONE, row(2).findViewById<View>(R.id.ivEditReceipt).visibility)
        assertEquals("Paid on 20 June 2026", row(0).text(R.id.tvNote))
        Thread.sleep(600)
        host()!!.requireView().findViewById<View>(R.id.ivBack).performClick()
        waitUntil { top() is ReimbursementListFragment }
        Thread.sleep(600)
        host()!!.requireView().findViewById<View>(R.id.ivBack).performClick()
        // A third back, from the list, removes the host fragment itself.
        waitUntil { host() == null }
    }

    private fun openDraft() {
        open(2)
        waitUntil { top() is ReimbursementListFragment && rows().adapter?.itemCount == 2 }
        row(0).performClick()
        waitUntil { top() is ReimbursementDetailsFragment && rows().adapter?.itemCount == 5 }
    }

    /**
     * The receipt dialog lives in the details fragment's child manager, not the host's, and its
     * view appears asynchronously.
     */
    private fun receiptDialog(): View {
        waitUntil { top()!!.childFragmentManager.findFragmentByTag(ReceiptDialogFragment.TAG)?.view != null }
        return top()!!.childFragmentManager.findFragmentByTag(ReceiptDialogFragment.TAG)!!.requireView()
    }

    /**
     * Reads straight from the fake server, whose reimbursement with id 1 is the draft opened by
     * openDraft.
     */
    private fun draftReceipts() = app.server.db["reimbursements"].objects().first { it["id"] == 1L }["receipts"].objects()

    @Test
    fun receiptsAreAddedEditedDeletedAndViewed() {
        openDraft()
        row(1).findViewById<View>(R.id.tvAddReceipt).performClick()
        var dialog = receiptDialog()
        // Saving with no description must fail before anything is sent, showing the error inside
        // the dialog.
        dialog.findViewById<View>(R.id.btSaveReceipt).performClick()
        waitUntil { dialog.findViewById<View>(R.id.tvReceiptError).visibility == View.VISIBLE }
        assertEquals("Please describe the receipt.", dialog.text(R.id.tvReceiptError))
        dialog.findViewById<EditText>(R.id.etReceiptDescription).setText("Parking")
        dialog.findViewById<EditText>(R.id.etReceiptAmount).setText("12.5")
        dialog.findViewById<View>(R.id.btAttachReceipt).performClick()
        val picked = File.createTempFile("parking", ".png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        waitUntil { shadowOf(activity).peekNextStartedActivityForResult() != null }
        // Stands in for the image picker: the intent the app started for a result is answered with
        // RESULT_OK and the temp file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        waitUntil { dialog.text(R.id.tvReceiptFile) == picked.name }
        dialog.findViewById<View>(R.id.btSaveReceipt).performClick()
        // One receipt more gives 6 rows, the new one at position 4 before the payment row; the
        // total goes from 229.50 + 12.50 to 242.00.
        waitUntil { rows().adapter?.itemCount == 6 }
        assertEquals("EUR 242.00", row(1).text(R.id.tvApprovedAmountLabel))
        assertEquals(0.4f, row(1).findViewById<View>(R.id.tvAddReceipt).alpha)
        val added = draftReceipts().last()
        assertEquals(listOf("Parking", 12.5, "image/png"), listOf(added["description"], added["amount"], added["mimeType"]))
        // The uploaded bytes are stored in the fake server's files under the last path segment of
        // imageUrl, with the content as the pair's second value.
        assertEquals(listOf<Byte>(1, 2, 3), app.server.files.getValue((added["imageUrl"] as String).substringAfterLast('/')).second.toList())

        row(4).findViewById<View>(R.id.ivEditReceipt).performClick()
        dialog = receiptDialog()
        // The edit dialog shows the stored 12.5 with two decimals.
        assertEquals("12.50", dialog.text(R.id.etReceiptAmount))
        dialog.findViewById<EditText>(R.id.etReceiptAmount).setText("15")
        dialog.findViewById<View>(R.id.btSaveReceipt).performClick()
        waitUntil { row(4).text(R.id.tvReceiptAmount) == "Amount: EUR 15.00" }
        assertEquals(15.0, draftReceipts().last()["amount"])

        // Deletes the first receipt (the EUR 89.50 one) after confirming the AlertDialog; rows
        // fall back to 5.
        row(2).findViewById<View>(R.id.ivDeleteReceipt).performClick()
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { rows().adapter?.itemCount == 5 }
        assertEquals(listOf("Hotel, one night", "Parking"), draftReceipts().map { it["description"] })
        assertEquals("Hotel, one night", row(2).text(R.id.tvReceiptDesc))

        // Row 3 is now Parking; tapping its image puts the viewer in the container, and tapping
        // the viewer's root view goes back to the details.
        row(3).findViewById<View>(R.id.cvReceiptImage).performClick()
        waitUntil { top() is ReceiptViewerFragment }
        top()!!.requireView().performClick()
        waitUntil { top() is ReimbursementDetailsFragment && rows().adapter?.itemCount == 5 }
    }

    @Test
    fun aLoadErrorShowsTheServersMessageAndRetryLoadsAgain() {
        open(7)
        waitUntil { host()!!.requireView().findViewById<View>(R.id.bErrorRetry) != null }
        val view = host()!!.requireView()
        // With no program for cId 7 the host shows the server's message and hides the container.
        assertEquals("There is no reimbursement for this program.", view.text(R.id.tvErrorText2))
        assertEquals(View.GONE, view.findViewById<View>(R.id.flReimbursementContainer).visibility)
        // Adding the program to the fake data between the failure and the retry makes the second
        // load succeed, after which the retry button is gone from the view tree.
        app.server.db["reimbursementPrograms"].list() += mutableMapOf("cId" to 7L, "maxReceipts" to 3L, "meetings" to mutableListOf<Any?>())
        view.findViewById<View>(R.id.bErrorRetry).performClick()
        waitUntil { top() is ReimbursementListFragment && view.findViewById<View>(R.id.bErrorRetry) == null }
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.flReimbursementContainer).visibility)
    }

    @Test
    fun meetingsStillToBeHeldComeFirst() {
        open(3)
        // While meetings are still to be held, the container shows the schedule instead of the
        // list and the title changes.
        waitUntil { top() is ScheduleFragment }
        val view = host()!!.requireView()
        assertEquals("Reimbursement opens after these meetings", view.text(R.id.tvScreenTitle))
        // The schedule's first child holds one view per pending meeting, and program 3 has exactly
        // one.
        val meetings = (top()!!.requireView() as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(1, meetings.childCount)
        assertEquals("Meeting with Fjord Foods AS", meetings.getChildAt(0).text(android.R.id.text1))
    }
}
