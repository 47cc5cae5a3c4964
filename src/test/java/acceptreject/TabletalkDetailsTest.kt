/*
 * Robolectric tests of the tabletalk request details screen against the TestApp server. Before
 * each test, open signs in, goes to the tabletalk requests listing, opens its single request by
 * the primary participant's name, and waits for six participant rows. Helpers find the listing and
 * details fragments by their class-name tags and find rows by a visible name. They also read the
 * server's tabletalk 5 record, so each test can check that a UI action changed the stored data.
 */
package acceptreject

import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.acceptreject.AcceptRejectArgs
import app.acceptreject.AcceptRejectListingFragment
import app.acceptreject.ListingType
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.tap
import app.testing.texts
import app.testing.touch
import app.testing.viewWithText
import app.testing.waitUntil
import bullets.NumberedBullet
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import server.obj
import server.objects

/**
 * The tall display lets all six participant rows be laid out as children at once, which the
 * childCount waits and the by-text row lookups depend on.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w480dp-h3000dp")
class TabletalkDetailsTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    @Before
    fun open() {
        app.signIn()
        // launch returns only once the "OK" copy is non-empty, so the labels checked later are
        // loaded copy text.
        activity = app.launch { app.graph.uiCopiesProvider.getCopy("OK").isNotEmpty() }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.ACCEPT_REJECT, AcceptRejectArgs(ListingType.TABLETALK_REQUESTS)))
        val requests = { listing()?.view?.findViewById<RecyclerView>(R.id.rvAcceptRejectMeetings) }
        waitUntil { requests()?.childCount == 1 }
        // The tap opens the details fragment as a child of the listing fragment, which is where
        // details() looks for it.
        tap(requests()!!.getChildAt(0).findViewById(R.id.tvNamePrimaryParticipant))
        waitUntil { details()?.view?.let { list().childCount == 6 } == true }
    }

    private fun listing() = activity.supportFragmentManager.findFragmentByTag(AcceptRejectListingFragment::class.java.name)

    private fun details() =
        listing()?.childFragmentManager?.findFragmentByTag(AcceptRejectTabletalkDetailsFragment::class.java.name) as AcceptRejectTabletalkDetailsFragment?

    private fun list() = details()!!.requireView().findViewById<RecyclerView>(R.id.rvAcceptRejectParticipantList)

    /**
     * Returns null when no laid-out row shows that name; later waits use this to see a removed
     * participant.
     */
    private fun row(name: String) = viewWithText(list(), name)?.let { list().findContainingItemView(it) }

    /**
     * Returns null once the server no longer lists a participant with that id.
     */
    private fun participant(id: Long) = talk()["participants"].objects().firstOrNull { it["id"] == id }

    private fun talk() = app.server.db["tabletalks"].obj()["5"].obj()

    @Test
    fun showsQuestionsAndParticipantsWithATooltipAndCloses() {
        val view = details()!!.requireView()
        val questions = view.findViewById<TextView>(R.id.tvAcceptRejectSuggestedQuestions).text as Spanned
        // The numbering lives in NumberedBullet spans labelled 1. to 3., not in the text itself.
        assertEquals(listOf("1.", "2.", "3."), questions.getSpans(0, questions.length, NumberedBullet::class.java).map { it.label })
        assertTrue(questions.startsWith("Which materials can you take back today?\n\nWhat does a deposit"))
        assertEquals("Tentative participants (6)", view.findViewById<TextView>(R.id.tvLabel).text.toString())
        assertEquals(View.GONE, view.findViewById<View>(R.id.pLoadingView).visibility)

        assertNotNull(viewWithText(row("Ida Falk")!!, "Check in"))
        assertNotNull(viewWithText(row("Ida Falk")!!, "Needs assistance"))
        // The tooltip shows from a message posted by the tap; a check-in answered before that runs replaces its anchor row.
        this.app.server.latencyMs = 300
        tap(row("Ida Falk")!!)
        // This local name shadows the TestApp field, which is why the latency line above goes
        // through this.app.
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        waitUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        assertTrue(texts(shadowOf(app).latestPopupWindow.contentView).contains("Ida Falk needs assistance on arrival."))
        // The same tap that shows the assistance tooltip also checks Ida Falk in: her stored
        // status becomes Attended and her row reads Checked in.
        waitUntil { participant(21)!!["status"] == "Attended" && row("Ida Falk")?.let { viewWithText(it, "Checked in") } != null }

        tap(view.findViewById(R.id.ivCloseTableTalkDetailView))
        // details() returns null once the close tap removes the fragment.
        waitUntil { details() == null }
    }

    @Test
    fun participantActionsReachTheServer() {
        assertNotNull(viewWithText(row("Tom Berg")!!, "Checked in"))
        assertNotNull(viewWithText(row("Jan Vik")!!, "Cancelled by participant"))
        // A row cancelled by the participant takes no taps.
        assertFalse(row("Jan Vik")!!.isClickable)

        // Resend invite sets inviteSent on the server record. The next tap, on Invited, removes
        // the invitee from both the list and the server.
        tap(viewWithText(row("Sara Lund")!!, "Resend invite")!!)
        waitUntil { row("Sara Lund")?.let { viewWithText(it, "Invite sent") } != null }
        assertEquals(true, participant(23)!!["inviteSent"])
        tap(viewWithText(row("Sara Lund")!!, "Invited")!!)
        waitUntil { row("Sara Lund") == null && participant(23) == null }

        // Tapping Scheduled removes that participant from both the list and the server.
        tap(viewWithText(row("Paul Roth")!!, "Scheduled")!!)
        waitUntil { row("Paul Roth") == null && participant(24) == null }

        tap(viewWithText(row("Kim Aho")!!, "Notify")!!)
        waitUntil { row("Kim Aho")?.let { viewWithText(it, "Notified") } != null }
        // Once notified, the Notified label is no longer clickable.
        assertFalse(viewWithText(row("Kim Aho")!!, "Notified")!!.isClickable)

        tap(row("Tom Berg")!!)
        // Tapping a checked-in row reverses the check-in: the status goes to Unattended and the
        // row offers Check in again.
        waitUntil { participant(22)!!["status"] == "Unattended" && row("Tom Berg")?.let { viewWithText(it, "Check in") } != null }

        // Setting AdminCancelled directly on the server record makes the next tap on Ida Falk show
        // "Not possible" in the details dialog.
        participant(21)!!["status"] = "AdminCancelled"
        tap(row("Ida Falk")!!)
        waitUntil { viewWithText(details()!!.requireDialog().window!!.decorView, "Not possible for Ida Falk.") != null }

        // The notifiable row's holder, bound again to a person, shows that person's organisation.
        val kim = row("Kim Aho")!!
        @Suppress("UNCHECKED_CAST")
        (list().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(list().getChildViewHolder(kim), list().getChildAdapterPosition(row("Tom Berg")!!))
        // Berg AB is Tom Berg's organisation, now bound into the holder that showed Kim Aho.
        assertEquals("Berg AB", kim.findViewById<TextView>(R.id.tvOrganizationName).text.toString())
        assertEquals(View.VISIBLE, kim.findViewById<View>(R.id.tvOrganizationName).visibility)
    }

    @Test
    fun addsAParticipantFromTheCandidates() {
        // Opens the candidate sheet, a child fragment of details whose root view is the
        // RecyclerView itself.
        touch(details()!!.requireView().findViewById(R.id.btnAddParticipant))
        val sheet = { details()!!.childFragmentManager.findFragmentByTag(AddParticipantFragment::class.java.name) }
        waitUntil { (sheet()?.view as RecyclerView?)?.childCount == 7 }
        val candidates = sheet()!!.requireView() as RecyclerView
        val candidate = { name: String -> candidates.findContainingItemView(viewWithText(candidates, name)!!)!! }
        val status = { name: String -> candidate(name).findViewById<TextView>(R.id.tvParticipantStatus) }
        assertEquals(View.VISIBLE, candidate("Maja Lind").findViewById<View>(R.id.ivConnected).visibility)
        assertEquals("Status pending", status("Olof Strand").text.toString())
        assertEquals("Status sent", status("Lars Nygaard").text.toString())
        assertEquals(View.VISIBLE, candidate("Vera Dahl").findViewById<View>(R.id.ivInvite).visibility)
        assertEquals(View.GONE, status("Vera Dahl").visibility)
        assertEquals("Status declined", status("Emil Sand").text.toString())
        // The last candidate shows the last-item border and hides the normal one.
        assertEquals(View.VISIBLE, candidate("Emil Sand").findViewById<View>(R.id.vLastItemBOrder).visibility)
        assertEquals(View.GONE, candidate("Emil Sand").findViewById<View>(R.id.vBorder).visibility)

        // Tapping the Fjord Foods candidate leaves the sheet open, unlike tapping a person.
        tap(candidate("Fjord Foods"))
        waitUntil { true }
        assertNotNull(sheet())
        tap(candidate("Vera Dahl"))
        // Picking a person closes the sheet and adds an Invited row. The server stores the person
        // with kind INVITEE, which Participant.item maps to an Invitee row.
        waitUntil { sheet() == null && row("Vera Dahl") != null }
        assertNotNull(viewWithText(row("Vera Dahl")!!, "Invited"))
        assertEquals("INVITEE", participant(34)!!["kind"])
    }
}
