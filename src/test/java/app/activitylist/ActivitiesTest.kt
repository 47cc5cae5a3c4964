/*
 * Tests the activity list and the time-slot selector, reached either through the dashboard's
 * program cards or by routing directly. launch() signs in, waits for the dashboard's two cards and
 * optionally taps a named action on a named program card. The other helpers then locate the shown
 * fragments and their rows. The stored choices of the default registration are read from the
 * server's activitySelections db, so saves can be checked at the server.
 */
package app.activitylist

import activity.selection.AssociatedProgramTimeSlotSelectorFragment
import android.app.Application
import android.content.Intent
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.colleagues.ColleaguesDialog
import app.dashboard.DashboardFragment
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.dialog
import app.testing.dialogShown
import app.testing.pull
import app.testing.tap
import app.testing.text
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import navigation.ActivityRef
import navigation.ActivitySelection
import navigation.TimeSlotSelectArgs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import server.obj

/**
 * The tall screen lets every list row and time slot be laid out, so index-based getChildAt lookups
 * find them.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class ActivitiesTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /**
     * Takes the most recently added fragment of the type, or null once it is removed; the close
     * checks rely on that.
     */
    private inline fun <reified T> shown() = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()
    private fun selector() = shown<AssociatedProgramTimeSlotSelectorFragment>()
    private fun View.click(id: Int) = findViewById<View>(id).performClick()
    /**
     * Lists only laid-out children, in screen order.
     */
    private fun RecyclerView.rows() = (0 until childCount).map { getChildAt(it) }
    // Any showing dialog: when the server answers before the progress dialog is drawn, that one comes (and goes) last.
    private fun showing(message: String) = waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && it.findViewById<TextView>(android.R.id.message)?.text.toString() == message } }
    /**
     * The default registration's saved picks, keyed by activity id as a string, each holding a
     * slotId.
     */
    private fun picks() = app.server.db["activitySelections"].obj()["reg-anna"].obj()

    /**
     * With no program, no card matches and firstOrNull stops the chain, leaving the dashboard
     * open. With a matching program but an unknown action, first() throws.
     */
    private fun launch(program: String? = null, action: String? = null) {
        app.signIn()
        activity = app.launch { (it.supportFragmentManager.findFragmentById(R.id.container) as? DashboardFragment)?.view != null }.get()
        val cards = activity.findViewById<RecyclerView>(R.id.rvDashboardActions)
        waitUntil { cards.childCount == 2 }
        cards.rows().firstOrNull { it.text(R.id.tvProgramName) == program }?.findViewById<RecyclerView>(R.id.rvProgramActions)?.rows()
            ?.first { it.text(R.id.tvProgramActionName) == action }?.performClick()
    }

    /**
     * The Buyer Program's "Activities" action opens the list, which the fixture fills with four
     * rows.
     */
    private fun list(): RecyclerView {
        launch("Buyer Program", "Activities")
        waitUntil { shown<ActivityListFragment>()?.view?.findViewById<RecyclerView>(R.id.rvActivityList)?.childCount == 4 }
        return shown<ActivityListFragment>()!!.requireView().findViewById(R.id.rvActivityList)
    }

    /**
     * Waits until the selector shows the named activity, because it fills its header after
     * loading.
     */
    private fun opened(name: String): View {
        waitUntil { selector()?.view?.text(R.id.tvActivityName) == name }
        return selector()!!.requireView()
    }

    private fun slots(id: Long, name: String): View {
        activity.activityNavigationHandler.navigate(activity, Route(Screen.ACTIVITY_TIME_SLOTS, TimeSlotSelectArgs(ActivitySelection(ActivityRef(id, name)))))
        return opened(name)
    }

    /**
     * Positions count date headers too: in the first activity, 0 is a header, 1 is the first slot
     * and 2 is the second slot of that day.
     */
    private fun View.slot(position: Int) = findViewById<RecyclerView>(R.id.rvTimeSlots).getChildAt(position)

    @Test
    fun listShowsTheCardsPullsShowsTheNoteAndAnswersTapsByState() {
        val rows = list()
        val screen = shown<ActivityListFragment>()!!.requireView()
        assertEquals(listOf("Harbour boat tour", "Wine tasting", "Factory visit", "City run"), rows.rows().map { it.text(R.id.tvActivityName) })
        // Row 0 shows its time, a "+2" count of others and an interest button; rows 1 to 3 show
        // state-specific button labels.
        assertEquals(listOf("10:00 - 11:30", "+2", "I'm interested"), listOf(R.id.tvTime, R.id.tvPlusCount, R.id.mbInterested).map { rows.getChildAt(0).text(it) })
        assertEquals(listOf("Check in", "Elapsed", "Check in"), (1..3).map { rows.getChildAt(it).text(R.id.mbInterested) })

        // Counts earlier requests so only those sent after the pull are searched for the
        // /activities reload.
        val loads = app.server.requests.size
        screen.findViewById<SwipeRefreshLayout>(R.id.srlActivitiesAction).pull()
        waitUntil { app.server.requests.drop(loads).any { it.path.endsWith("/activities") } }

        // The note icon shows the note text exactly as stored on the server.
        screen.click(R.id.ivDisplayNote)
        showing(app.server.db["activityNote"] as String)
        // An elapsed activity and one whose check-in has not opened each answer a tap with a
        // message and no change.
        tap(rows.getChildAt(2))
        showing("This activity is over and can no longer be changed.")
        tap(rows.getChildAt(1))
        showing("Check-in for this activity has not started yet.")
        // The first tap on row 3 checks in; a second tap opens ColleaguesDialog, whose first entry
        // is a name plus company.
        tap(rows.getChildAt(3))
        waitUntil { rows.getChildAt(3).text(R.id.mbInterested) == "Checked in" }
        tap(rows.getChildAt(3))
        waitUntil { shown<ActivityListFragment>()!!.childFragmentManager.fragments.any { it is ColleaguesDialog } }
        assertEquals("Lea Brandt, Nordic Foods", dialog().listView.adapter.getItem(0))
        screen.click(R.id.ivActivityListBack)
        waitUntil { shown<ActivityListFragment>() == null }
    }

    @Test
    fun pickingASlotNeedsTheAgreementAndDoneSavesIt() {
        // Tapping the first row opens its selector. Done starts disabled and Remove hidden,
        // because nothing is picked yet.
        tap(list().getChildAt(0))
        val view = opened("Harbour boat tour")
        assertEquals(listOf("Tue, 10 Mar", "10:00 - 11:30", "14:00 - 15:30", "Wed, 11 Mar", "10:00 - 11:30"),
            view.findViewById<RecyclerView>(R.id.rvTimeSlots).rows().map { (it.findViewById(R.id.tvValue) ?: it as TextView).text.toString() })
        val done = view.findViewById<View>(R.id.btnDone)
        assertFalse(done.isEnabled || view.findViewById<View>(R.id.btnRemove).isShown)
        view.slot(2).performClick()
        waitUntil { done.isEnabled }
        // Done without ticking the agreement only reveals the "required" message, so nothing is
        // saved.
        done.performClick()
        waitUntil { view.findViewById<View>(R.id.tvAgreementMessageRequired).isShown }
        assertFalse("1" in picks())
        // With the agreement ticked, Done saves the slot on the server, closes the selector and
        // turns the row's button to "Interested".
        view.click(R.id.clAgreementContainer)
        tap(done)
        waitUntil { selector() == null }
        assertEquals(12L, picks()["1"].obj()["slotId"])
        val rows = shown<ActivityListFragment>()!!.requireView().findViewById<RecyclerView>(R.id.rvActivityList)
        waitUntil { rows.getChildAt(0).text(R.id.mbInterested) == "Interested" }
    }

    @Test
    fun removeConfirmsWithTheNameInBoldAndBackAsksAboutUnsavedChanges() {
        launch()
        // Opening an already-picked activity shows Remove. Its confirmation bolds the activity
        // name, whose span starts at 7, the length of "Remove ".
        slots(2, "Wine tasting").click(R.id.btnRemove)
        waitUntil { dialogShown() }
        val text = dialog().findViewById<TextView>(android.R.id.message)!!.text as Spanned
        assertEquals("Remove Wine tasting from your activities?", text.toString())
        assertEquals(7, text.getSpanStart(text.getSpans(0, text.length, StyleSpan::class.java).single()))
        // The negative button closes the selector without removing the pick.
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { selector() == null }
        assertFalse("2" in picks())

        val tour = slots(1, "Harbour boat tour")
        // Picking a different slot and pressing back asks before discarding; the positive answer
        // leaves the selector.
        tour.slot(1).performClick()
        waitUntil { tour.findViewById<View>(R.id.btnDone).isEnabled }
        tour.click(R.id.ivBack)
        showing("Your changes will be lost. Leave anyway?")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { selector() == null }
    }

    @Test
    fun assetsOpenImagesShowFullScreenAndTheServersRefusalShows() {
        launch("Matchmaking Program", "Time slots")
        val view = opened("Harbour boat tour")
        val assets = view.findViewById<RecyclerView>(R.id.rvActivityAssets)
        // Asset 1 is a file and opens through an ACTION_VIEW intent with its server URL. Asset 0
        // is an image and opens a full-screen dialog that closes from its own button.
        assets.getChildAt(1).performClick()
        val opened = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "${app.server.origin}/files/receipt-hotel.pdf", opened.action to opened.dataString)
        assets.getChildAt(0).performClick()
        waitUntil { dialogShown() }
        val viewer = ShadowDialog.getLatestDialog()
        viewer.findViewById<View>(R.id.ivCloseImageView).performClick()
        waitUntil { !viewer.isShowing }

        // Slot 4 is full on the server, so saving it shows the server's refusal message.
        view.slot(4).performClick()
        view.click(R.id.clAgreementContainer)
        waitUntil { view.findViewById<View>(R.id.btnDone).isEnabled }
        view.click(R.id.btnDone)
        showing("This time slot is full")
    }
}
