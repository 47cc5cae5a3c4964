/*
 * Drives the accept/reject listing end to end. Each test first calls open(), which signs in,
 * launches MainActivity, routes to the ACCEPT_REJECT screen and waits for the expected row count.
 * It then acts on rows found by meeting-request id and checks two things: the views, and the
 * server's in-memory db and request log. The db maps are changed in place to set up later server
 * answers. The helpers read the lateinit activity, so open() must run before listing(), row() or
 * child().
 */
package app.acceptreject

import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.bottomsheet.GenericBottomSheet
import app.filter.FilterFragment
import app.meetingdetails.MeetingDetailsFragment
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.dialog
import app.testing.dialogShown
import app.testing.pull
import app.testing.tap
import app.testing.texts
import app.testing.viewWithText
import app.testing.waitUntil
import com.google.android.material.radiobutton.MaterialRadioButton
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import server.list
import server.objects

/**
 * The tall screen qualifier gives the RecyclerView room to lay out every fixture row as a child,
 * and the childCount waits and row() lookups depend on that.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h3000dp")
class AcceptRejectListingTest {
    /**
     * JUnit makes a new instance for each test, so every test gets its own TestApp and server
     * data, which tearDown stops.
     */
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /**
     * The launch condition waits until the UI copy for "OK" is non-empty, so screen texts are
     * already loaded. With rows = 0 the final wait passes as soon as the listing's view exists
     * with an empty list, before any error is shown.
     */
    private fun open(regKey: String = "reg-anna", rows: Int = 5, type: ListingType = ListingType.MEETING_REQUESTS): View {
        app.signIn(regKey)
        activity = app.launch { app.graph.uiCopiesProvider.getCopy("OK").isNotEmpty() }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.ACCEPT_REJECT, AcceptRejectArgs(type)))
        // Folding a missing fragment or view into false keeps the wait polling instead of throwing
        // a NullPointerException.
        waitUntil { listing()?.view?.let { list(it).childCount == rows } == true }
        return listing()!!.requireView()
    }

    /**
     * The listing is found by a tag equal to its class name; it returns null once the fragment is
     * popped, which the back checks wait for.
     */
    private fun listing() = activity.supportFragmentManager.findFragmentByTag(AcceptRejectListingFragment::class.java.name)

    private fun list(view: View) = view.findViewById<RecyclerView>(R.id.rvAcceptRejectMeetings)

    /**
     * Maps a meeting-request id to an adapter position through the adapter's currentList, then to
     * its bound view holder. An unknown id gives position -1, and a row not laid out gives no
     * holder; in both cases !! throws. The cast assumes every list item is a
     * ParticipantItem.State.
     */
    private fun row(view: View, id: Long): View {
        val list = list(view)
        val position = (list.adapter as AcceptRejectAdapter).currentList.indexOfFirst { (it as app.items.ParticipantItem.State).id == id }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Returns the live map from the server db, so setting a key here changes what the next fetch
     * returns. first() throws if no request has that id.
     */
    private fun request(id: Long) = app.server.db["meetingRequests"].objects().first { it["id"] == id }

    /**
     * Returns the child dialog only once its view exists, so waiting for non-null means it is
     * ready to read and click.
     */
    private fun <T : DialogFragment> child(tag: Class<T>): T? =
        listing()!!.childFragmentManager.findFragmentByTag(tag.name)?.takeIf { it.view != null } as T?

    private fun pullToRefresh(view: View) = view.findViewById<SwipeRefreshLayout>(R.id.srlAcceptRejectMeetings).pull()

    @Test
    fun listsTheRequestsWithCounterRefreshAndBack() {
        // The fixture has five requests, three of them pending. Row 2 belongs to one company, row
        // 1 shows a participant block of name, company and role, and row 3 is already confirmed.
        val view = open()
        assertEquals("Meeting requests", view.findViewById<TextView>(R.id.tvTitle).text.toString())
        assertEquals("3 of 5 pending", view.findViewById<TextView>(R.id.tvPendingActions).text.toString())
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.ivFilterList).visibility)
        assertTrue(texts(row(view, 2)).contains("Baltic Logistics"))
        assertEquals(listOf("Maja Lind", "Fjord Foods", "Head of purchasing"),
            texts(row(view, 1).findViewById(R.id.iParticipantInfoView)))
        assertTrue(texts(row(view, 3)).contains("Confirmed"))

        // The server answer is changed directly, then a pull re-fetches it. The counter drops from
        // "3 of 5" to "2 of 5".
        request(2)["status"] = "ACCEPTED"
        pullToRefresh(view)
        waitUntil { view.findViewById<TextView>(R.id.tvPendingActions).text.toString() == "2 of 5 pending" }
        // The rows follow once the list's diff is worked out off the main thread.
        waitUntil { runCatching { row(view, 2).findViewById<MaterialRadioButton>(R.id.mrbAccept).isChecked }.getOrDefault(false) }

        // The back arrow pops the listing, so its tagged fragment disappears.
        tap(view.findViewById(R.id.ivAcceptRejectMeetingBack))
        waitUntil { listing() == null }
    }

    @Test
    fun showsTheErrorWithRetryAndTheEmptyState() {
        // Opening with an unknown registration key ("reg-temp") makes the load fail with "Not
        // signed in". rows = 0 lets open() return before the error appears.
        val view = open(regKey = "reg-temp", rows = 0)
        waitUntil { viewWithText(view, "Not signed in") != null }
        // Signing in with the default registration before Retry lets the retried load return the
        // five rows and hide the state container.
        app.signIn()
        tap(view.findViewById(R.id.bErrorRetry))
        waitUntil { list(view).childCount == 5 }
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlAcceptRejectCurrentStateContainer).visibility)

        // Emptying the server list and refreshing gives the empty state, which shows no retry
        // button and no rows.
        app.server.db["meetingRequests"].list().clear()
        pullToRefresh(view)
        waitUntil { viewWithText(view, "No results found") != null }
        assertEquals(View.GONE, view.findViewById<View>(R.id.bErrorRetry).visibility)
        assertEquals(0, list(view).childCount)
    }

    @Test
    fun acceptsAndRejectsOwnAndColleagueRequests() {
        // Row 1 is the user's own request: Accept changes its status on the server and checks the
        // accept radio button.
        val view = open()
        tap(row(view, 1).findViewById(R.id.llAcceptButtonContainer))
        waitUntil { request(1)["status"] == "ACCEPTED" && row(view, 1).findViewById<MaterialRadioButton>(R.id.mrbAccept).isChecked }

        // Rejecting asks for a reason in a bottom sheet. The chosen reason is stored with REJECTED
        // status and shown on the row as "Reason: ...".
        tap(row(view, 1).findViewById(R.id.llRejectButtonContainer))
        waitUntil { child(GenericBottomSheet::class.java) != null }
        val sheet = child(GenericBottomSheet::class.java)!!.requireView()
        assertEquals(listOf("Why do you reject this meeting?", "Schedule conflict", "Not relevant for us"), texts(sheet))
        viewWithText(sheet, "Not relevant for us")!!.performClick()
        waitUntil { request(1)["status"] == "REJECTED" && viewWithText(row(view, 1), "Reason: Not relevant for us") != null }
        assertTrue(row(view, 1).findViewById<MaterialRadioButton>(R.id.mrbReject).isChecked)

        // Row 4 is accepted through the colleague-requests endpoint, and afterwards its reject
        // control is hidden.
        tap(row(view, 4).findViewById(R.id.llAcceptButtonContainer))
        waitUntil { request(4)["status"] == "ACCEPTED" && row(view, 4).findViewById<View>(R.id.llRejectButtonContainer).visibility == View.GONE }
        assertTrue(app.server.requests.any { it.path.endsWith("/colleague-requests/4/accept") })

        // Row 2 cannot be rejected: a dialog explains why, and no reject call reaches the server.
        tap(row(view, 2).findViewById(R.id.llRejectButtonContainer))
        waitUntil { dialogShown() }
        assertEquals("This meeting was booked by the organiser and cannot be rejected.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertFalse(app.server.requests.any { it.path.contains("/2/reject") })

        // Once the server reports CONFIRMED, tapping Accept shows an "already confirmed" message
        // instead.
        request(2)["status"] = "CONFIRMED"
        tap(row(view, 2).findViewById(R.id.llAcceptButtonContainer))
        waitUntil { viewWithText(activity.window.decorView, "This meeting is already confirmed.") != null }
    }

    @Test
    fun acceptsAllWithAndWithoutColleagues() {
        // Accept all starts enabled, and the toggle offers the wider accept that includes
        // colleagues.
        val view = open()
        val acceptAll = view.findViewById<View>(R.id.btnAcceptAll)
        val toggle = view.findViewById<TextView>(R.id.btnActionableToggle)
        assertTrue(acceptAll.isEnabled && acceptAll.isClickable)
        assertEquals("Accept all incl. colleagues", toggle.text.toString())

        tap(acceptAll)
        waitUntil { dialogShown() }
        assertEquals("Accept all pending requests?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The first confirmation accepts rows 1 and 2 only; colleague row 4 stays PENDING. The
        // button is then disabled and the toggle stays visible.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { !acceptAll.isEnabled }
        assertEquals(listOf("ACCEPTED", "ACCEPTED", "PENDING"), listOf(1L, 2L, 4L).map { request(it)["status"] })
        assertFalse(acceptAll.isClickable)
        assertEquals(View.VISIBLE, toggle.visibility)

        tap(toggle)
        waitUntil { dialog().isShowing }
        assertEquals("Accept all pending requests, including your colleagues'?",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        // The second confirmation also accepts row 4. The toggle hides and the counter reads "5 of
        // 5 done".
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { toggle.visibility == View.GONE }
        assertEquals("ACCEPTED", request(4)["status"])
        assertEquals("5 of 5 done", view.findViewById<TextView>(R.id.tvPendingActions).text.toString())
    }

    @Test
    fun opensMeetingDetailsAndTheTabletalkListing() {
        val view = open()
        // The launch icon on a row opens MeetingDetailsFragment as a child dialog of the listing,
        // listing the meeting's fields; "Close" dismisses it.
        tap(row(view, 1).findViewById(R.id.ivLaunch))
        waitUntil { child(MeetingDetailsFragment::class.java) != null }
        val details = child(MeetingDetailsFragment::class.java)!!
        assertEquals(listOf("Sourcing of organic oats", "10:00 - 10:30 CET", "Hall A, table 4", "Maja Lind", "Pending", "Close"),
            texts(details.requireView()))
        viewWithText(details.requireView(), "Close")!!.performClick()
        waitUntil { child(MeetingDetailsFragment::class.java) == null }

        // Back leaves the meeting listing, and the same screen is opened again with the tabletalk
        // type. It holds one row (id 5) and no Accept all button.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.ACCEPT_REJECT, AcceptRejectArgs(ListingType.TABLETALK_REQUESTS)))
        waitUntil { listing()?.view?.let { list(it).childCount == 1 } == true }
        val tabletalks = listing()!!.requireView()
        assertEquals(View.GONE, tabletalks.findViewById<View>(R.id.btnAcceptAll).visibility)
        // Tapping the participant name on a tabletalk row opens the tabletalk details dialog.
        tap(row(tabletalks, 5).findViewById(R.id.tvNamePrimaryParticipant))
        waitUntil { child(acceptreject.AcceptRejectTabletalkDetailsFragment::class.java) != null }
    }

    @Test
    fun expandsRowsRemovesColleaguesAndFilters() {
        val view = open()
        // Looks up the colleague-names container of a row by request id each time, because rows
        // are re-bound after updates.
        val names = { id: Long -> row(view, id).findViewById<ViewGroup>(R.id.llColleaguesNamesContainer) }
        assertEquals(View.GONE, row(view, 1).findViewById<View>(R.id.llManageColleagueLabelContainer).visibility)
        // Tapping a row expands it. Row 1 lists one colleague; row 2 shows a "no colleague" label
        // instead.
        tap(row(view, 1))
        waitUntil { names(1).visibility == View.VISIBLE }
        assertEquals(listOf("Ben Ortiz"), texts(names(1)))
        tap(row(view, 2))
        waitUntil { row(view, 2).findViewById<View>(R.id.tvNoColleagueLabel).visibility == View.VISIBLE }
        assertEquals("No colleague joins this meeting", row(view, 2).findViewById<TextView>(R.id.tvNoColleagueLabel).text.toString())

        assertEquals(listOf("Ben Ortiz"), texts(names(4)))
        // Removing the colleague from row 4 asks first. After confirming, row 4 leaves both the
        // list (5 to 4 rows) and the server db.
        tap(row(view, 4).findViewById(R.id.llManageColleagueLabelContainer))
        waitUntil { dialogShown() }
        assertEquals("Remove your colleague from this meeting?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { list(view).childCount == 4 }
        assertTrue(app.server.db["meetingRequests"].objects().none { it["id"] == 4L })

        // Applying the "Pending" filter re-fetches with status=PENDING. Two rows remain, the badge
        // counts one active filter, and the filter dialog closes.
        tap(view.findViewById(R.id.ivFilterList))
        waitUntil { child(FilterFragment::class.java) != null }
        val filter = child(FilterFragment::class.java)!!.requireView()
        (viewWithText(filter, "Pending") as CheckBox).isChecked = true
        viewWithText(filter, "Apply")!!.performClick()
        waitUntil { list(view).childCount == 2 }
        assertEquals("1", view.findViewById<TextView>(R.id.tvFilterCount).text.toString())
        assertTrue(app.server.requests.last().query["status"] == "PENDING")
        assertNull(child(FilterFragment::class.java))
    }
}
