/*
 * Tests the schedule listing, schedule details and agenda screens against the server's "schedules"
 * data for reg-anna. listing() signs in, launches once the UI copies are loaded and navigates to
 * the listing. shown<T>() finds the latest fragment of a type. row() scrolls a RecyclerView until
 * the wanted position has a view holder. openDetails() taps a listing row and waits for the
 * details to bind. Assertions read both the views and the server entries through entry(), while
 * snackbars() and waitForIntent() collect messages and started activities.
 */
package app.schedule

import android.Manifest
import android.app.Application
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import agenda.AgendaAdapter
import agenda.AgendaFragment
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import app.MainActivity
import app.util.DialogUtils
import app.copies.UiCopyKey
import app.navigation.Route
import app.navigation.Screen
import app.schedule.list.ScheduleItem
import app.schedule.list.ScheduleListAdapter
import app.schedule.list.ScheduleListingFragment
import app.testing.TestApp
import app.testing.dialog
import app.testing.dialogShown
import app.testing.pull
import app.testing.text
import app.testing.texts
import app.testing.views
import app.testing.waitUntil
import app.testing.windows
import com.google.firebase.messaging.RemoteMessage
import com.norrovan.notifications.AppFirebaseMessagingService
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import schedule.ScheduleDetailsFragment
import server.obj
import server.objects

@RunWith(AndroidJUnit4::class)
class ScheduleTest {
    private val app = TestApp()
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /**
     * The key "reg-nobody" is used to reach the not-signed-in error.
     */
    private fun listing(regKey: String = "reg-anna"): ScheduleListingFragment {
        app.signIn(regKey)
        // Launch waits until the retry copy is non-empty, so texts built from UI copies are
        // available.
        activity = app.launch { app.graph.uiCopiesProvider.getCopy(UiCopyKey.RETRY).isNotEmpty() }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.SCHEDULE_LISTING))
        waitUntil { shown<ScheduleListingFragment>()?.view != null }
        return shown()!!
    }

    /**
     * The reified type lets filterIsInstance check T at runtime. lastOrNull returns the newest
     * such fragment, or null once the screen has been left.
     */
    private inline fun <reified T> shown() = activity.supportFragmentManager.fragments.filterIsInstance<T>().lastOrNull()

    private fun View.row(list: Int, position: Int): View {
        val rows = findViewById<RecyclerView>(list)
        // Scrolls on every check, because a position off screen has no view holder until the list
        // lays it out.
        waitUntil { rows.scrollToPosition(position); rows.findViewHolderForAdapterPosition(position) != null }
        return rows.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * single() fails when the id matches no entry or more than one; ids are stored as Long, so the
     * Int is converted first.
     */
    private fun entry(id: Int) = app.server.db["schedules"].obj()["reg-anna"].objects().single { it["id"] == id.toLong() }

    private fun openDetails(position: Int): View {
        val row = listing().requireView().row(R.id.rvScheduleList, position)
        (row.findViewById<View>(R.id.clMeetingDataContainer) ?: row).performClick()
        // Details bind after loading, so the test waits until the time text is filled.
        waitUntil { shown<ScheduleDetailsFragment>()?.view?.text(R.id.tvTime)?.isNotEmpty() == true }
        return shown<ScheduleDetailsFragment>()!!.requireView()
    }

    @Test
    fun listingShowsTheSixRowTypesWithStatusesAndReloadsOnPull() {
        val view = listing().requireView()
        val adapter = shown<ScheduleListingFragment>()!!.adapter
        waitUntil { adapter.currentList.isNotEmpty() }
        // Eight entries with six distinct view types; row 0, of type 100, is the day's section
        // header.
        assertEquals(listOf(100, 101, 103, 102, 105, 100, 106, 101), adapter.currentList.map { it.viewType() })
        assertEquals("My schedule", view.text(R.id.tvTitle))
        assertEquals("Wed, 10 Jun", view.row(R.id.rvScheduleList, 0).text(R.id.tvMeetingSectionHeader))
        assertEquals("Elapsed", view.row(R.id.rvScheduleList, 1).text(R.id.tvStateIndicator))
        val organisation = view.row(R.id.rvScheduleList, 2)
        assertEquals("Live", organisation.text(R.id.tvStateIndicator))
        assertEquals(View.VISIBLE, organisation.findViewById<View>(R.id.tvOverlapLabel).visibility)
        assertEquals("Priority", organisation.text(R.id.mbMeetingSubTypeLabel))
        assertTrue(organisation.text(R.id.tvAssociateLabel).endsWith("Added by Lea Brandt"))
        val tabletalk = view.row(R.id.rvScheduleList, 3)
        assertEquals("Next", tabletalk.text(R.id.tvStateIndicator))
        assertEquals("Topic: Sustainable packaging", tabletalk.text(R.id.tvTabletalkTopic))
        assertTrue(tabletalk.text(R.id.tvTabletalkParticipantCount).endsWith("3 participants"))
        val untitled = (adapter.currentList[3] as ScheduleItem.Tabletalk).copy(tabletalkTopic = null)
        // Swaps in a copy of the tabletalk with a null topic.
        adapter.submitList(adapter.currentList.toMutableList().apply { set(3, untitled) })
        waitUntil { adapter.currentList[3] == untitled }
        // Binds the existing holder again, so the same row view shows the swapped item.
        adapter.onBindViewHolder(view.findViewById<RecyclerView>(R.id.rvScheduleList).getChildViewHolder(tabletalk) as ScheduleListAdapter.ScheduleViewHolder, 3)
        // A null topic is shown as empty text.
        assertEquals("", tabletalk.text(R.id.tvTabletalkTopic))
        // The activity row at position 4 hides its state indicator.
        assertEquals(View.GONE, view.row(R.id.rvScheduleList, 4).findViewById<View>(R.id.tvStateIndicator).visibility)
        assertEquals("Thu, 11 Jun, 08:30 - 09:00", view.row(R.id.rvScheduleList, 6).text(R.id.tvTime))

        val requests = app.server.requests.count { it.path.endsWith("/schedule") }
        val pull = view.findViewById<SwipeRefreshLayout>(R.id.srlScheduleList)
        pull.pull()
        // A pull sends a new /schedule request and the spinner stops afterwards.
        waitUntil { app.server.requests.count { it.path.endsWith("/schedule") } > requests && !pull.isRefreshing }
    }

    @Test
    fun anErrorOffersRetryAndANoResultSearchOffersNone() {
        // An unknown registration key leads to a "Not signed in" error with retry.
        val fragment = listing("reg-nobody")
        val state = fragment.requireView().findViewById<View>(R.id.rlScheduleListCurrentStateContainer)
        waitUntil { state.isShown }
        assertEquals("Not signed in", state.text(R.id.tvErrorText2))
        app.signIn()
        state.findViewById<View>(R.id.bErrorRetry).performClick()
        // After signing in, retry loads all 8 entries and hides the state view.
        waitUntil { fragment.adapter.currentList.size == 8 && !state.isShown }

        fragment.requireView().findViewById<EditText>(R.id.etSearch).setText("zzz")
        waitUntil { state.isShown }
        assertEquals("No results found", state.text(R.id.tvErrorText2))
        // A search with no match shows "No results found", and retry is hidden.
        assertEquals(View.GONE, state.findViewById<View>(R.id.bErrorRetry).visibility)
    }

    @Test
    fun searchAndFilterNarrowTheListAndBackLeaves() {
        val fragment = listing()
        val view = fragment.requireView()
        waitUntil { fragment.adapter.currentList.size == 8 }
        view.findViewById<EditText>(R.id.etSearch).setText("acme")
        // "acme" leaves a section header and one meeting.
        waitUntil { fragment.adapter.currentList.size == 2 }
        assertEquals("Mara Lind", view.row(R.id.rvScheduleList, 1).text(R.id.tvNamePrimaryParticipant))
        view.findViewById<EditText>(R.id.etSearch).setText("")
        waitUntil { fragment.adapter.currentList.size == 8 }

        view.findViewById<View>(R.id.ivScheduleListFilter).performClick()
        waitUntil { dialogShown() }
        val filter = dialog()
        assertEquals(listOf("Meetings", "Tabletalks", "Activities"), (0 until 3).map { filter.listView.adapter.getItem(it).toString() })
        // Item 1 is "Tabletalks"; applying it leaves a header and one tabletalk (type 102), and
        // the count shows one active filter.
        filter.listView.performItemClick(filter.listView, 1, 1)
        filter.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { fragment.adapter.currentList.size == 2 }
        assertEquals(102, fragment.adapter.currentList[1].viewType())
        assertEquals("1", view.text(R.id.tvFilterCount))

        view.findViewById<View>(R.id.ivScheduleBack).performClick()
        // Back removes the listing fragment itself.
        waitUntil { shown<ScheduleListingFragment>() == null }
    }

    @Test
    fun detailsShowTheMeetingAndBackReturnsToTheListing() {
        // Position 1 is the meeting whose server id is 101.
        val details = openDetails(1)
        assertEquals("Details", details.text(R.id.tvTitle))
        assertEquals("Wed, 10 Jun", details.text(R.id.tvDate))
        assertEquals("09:00 - 09:30", details.text(R.id.tvTime))
        assertEquals("Table 12", details.text(R.id.tvLocation))
        assertEquals("Virtual", details.text(R.id.tvAgendaSubTypeDetail))
        assertEquals("1. Which markets do you serve?\n2. What are your lead times for private label?", details.text(R.id.tvQuestions))
        assertEquals("Add a note", details.text(R.id.tvNote))
        assertEquals("Mara Lind", details.row(R.id.rvTTParticipants, 0).text(R.id.tvParticipantName))
        // With two participants, position 2 of the list is the add-participant row.
        assertEquals("+ Add participant", (details.row(R.id.rvTTParticipants, 2) as TextView).text.toString())
        assertEquals(View.GONE, details.findViewById<View>(R.id.ilActivityAgendaDataContainer).visibility)
        details.findViewById<View>(R.id.view).performClick()
        // Tapping this view opens the list of time slots.
        waitUntil { details.findViewById<View>(R.id.rvTimeSlots).isShown }
        assertEquals("Wed, 10 Jun 14:30 - 15:00", (details.row(R.id.rvTimeSlots, 1) as TextView).text.toString())

        details.findViewById<View>(R.id.ivScheduleBack).performClick()
        waitUntil { shown<ScheduleDetailsFragment>() == null && shown<ScheduleListingFragment>()!!.isVisible }
    }

    @Test
    fun detailsActionsReachTheServer() {
        val details = openDetails(1)
        details.findViewById<View>(R.id.fabNote).performClick()
        waitUntil { dialogShown() }
        // The note dialog has exactly one EditText; single() fails otherwise.
        views(dialog().window!!.decorView).filterIsInstance<EditText>().single().setText("Ask about samples")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { details.text(R.id.tvNote) == "Ask about samples" }
        // The note is saved on server entry 101.
        assertEquals("Ask about samples", entry(101)["note"])

        details.row(R.id.rvTTParticipants, 0).findViewById<View>(R.id.ivRemind).performClick()
        waitUntil { dialogShown() }
        assertEquals("Send a reminder to Mara Lind?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { "Reminder sent to Mara Lind" in snackbars() }
        // Confirming marks the first participant as reminded on the server.
        assertEquals(true, entry(101)["participants"].objects()[0]["reminded"])
        details.row(R.id.rvTTParticipants, 1).findViewById<View>(R.id.ivRemind).performClick()
        // The second reminder's text is looked for in any window rather than only in snackbars.
        waitUntil { windows().any { "Reminder sent to Tom Berg" in texts(it) } }

        details.row(R.id.rvTTParticipants, 0).findViewById<View>(R.id.tvParticipantNoShow).performClick()
        // The no-show tap sets the meeting's noShow flag on the server.
        waitUntil { entry(101)["noShow"] == true }
        details.row(R.id.rvTTParticipants, 2).performClick()
        // The add row adds a colleague to the meeting's participants.
        waitUntil { entry(101)["participants"].objects().any { it["name"] == "Lea Brandt" } }

        details.row(R.id.rvTTParticipants, 0).findViewById<View>(R.id.ivEmail).performClick()
        val mail = waitForIntent()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        // The mail intent uses a mailto URI with an empty subject and body.
        assertEquals("mailto:mara@acme.example?subject=&body=", mail.dataString)
        details.row(R.id.rvTTParticipants, 0).findViewById<View>(R.id.tvParticipantLink).performClick()
        // Each waitForIntent call consumes one started activity, so calls follow the order of the
        // taps.
        assertEquals(app.server.origin + "/people/11", waitForIntent().dataString)
        details.findViewById<View>(R.id.tvEditMeeting).performClick()
        assertEquals(app.server.origin + "/meetings/101/edit", waitForIntent().dataString)
        details.row(R.id.rvTTParticipants, 0).performClick()
        waitUntil { dialogShown() && dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == "Mara Lind" }
        dialog().dismiss()

        details.findViewById<View>(R.id.view).performClick()
        details.row(R.id.rvTimeSlots, 2).performClick()
        // A taken slot is refused with a snackbar, and the meeting keeps its time.
        waitUntil { "This time slot is taken" in snackbars() }
        details.row(R.id.rvTimeSlots, 1).performClick()
        waitUntil { details.text(R.id.tvTime) == "14:30 - 15:00" }
        // A free slot moves the meeting, and the server's start changes to that slot's start.
        assertEquals("2026-06-10T14:30", entry(101)["start"])
    }

    @Test
    fun notAttendingAnActivityRemovesItAfterConfirmation() {
        // Position 4 is the activity row, whose server id is 104.
        val details = openDetails(4)
        assertEquals("Harbour tour", details.text(R.id.tvActivityName))
        assertEquals("Bring a warm jacket.", details.text(R.id.tvActivityInstructions))
        details.findViewById<View>(R.id.tvNotAttending).performClick()
        waitUntil { dialogShown() }
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { shown<ScheduleDetailsFragment>() == null }
        waitUntil { shown<ScheduleListingFragment>()!!.adapter.currentList.none { it.viewType() == 105 } }
        // After confirmation the activity leaves both the listing and the server's list.
        assertFalse(app.server.db["schedules"].obj()["reg-anna"].objects().any { it["id"] == 104L })
    }

    @Test
    fun noShowIsRefusedBeforeTheMeetingStartsAndAddingNeedsAColleagueLeft() {
        // Position 7 is meeting 106, which has not started yet.
        val details = openDetails(7)
        val ola = details.row(R.id.rvTTParticipants, 0)
        assertEquals(View.GONE, ola.findViewById<View>(R.id.tvParticipantNoShow).visibility)
        // performClick runs the listener even though the label is GONE, and the tap is refused
        // with a snackbar.
        ola.findViewById<View>(R.id.tvParticipantNoShow).performClick()
        waitUntil { "The meeting has not started yet" in snackbars() }
        assertEquals(false, entry(106)["noShow"])
        // Emptying the colleagues list makes the add row refuse with a snackbar.
        app.server.db["colleagues"].obj()["reg-anna"] = mutableListOf<Any?>()
        details.row(R.id.rvTTParticipants, 1).performClick()
        waitUntil { "All your colleagues take part already" in snackbars() }
    }

    @Test
    fun aScheduleNotificationReloadsTheShownListing() {
        val fragment = listing()
        waitUntil { fragment.adapter.currentList.size == 8 }
        // Changes tabletalk 103 on the server only; the list shows the new topic only after it
        // reloads.
        entry(103)["topic"] = "Reusable crates"
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // A data message of type SCHEDULE_TIME_SESSION, delivered to a service built by hand,
        // makes the shown listing reload.
        Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf("type" to "SCHEDULE_TIME_SESSION")).build()
        )
        waitUntil { (fragment.adapter.currentList[3] as ScheduleItem.Tabletalk).tabletalkTopic == "Reusable crates" }
    }

    @Test
    fun agendaDayStripAndCardsBindTheServersAgenda() {
        app.signIn()
        activity = app.launch { app.graph.uiCopiesProvider.getCopy(UiCopyKey.RETRY).isNotEmpty() }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.AGENDA))
        waitUntil { shown<AgendaFragment>()?.view != null }
        val view = shown<AgendaFragment>()!!.requireView()
        // Reads the colour of the first character's ForegroundColorSpan in a day's date.
        fun color(day: View) = (day.findViewById<TextView>(R.id.tvAgendaDate).text as Spanned).getSpans(0, 1, ForegroundColorSpan::class.java)[0].foregroundColor
        val (first, second) = listOf(view.row(R.id.rvAgendaDays, 0), view.row(R.id.rvAgendaDays, 1))
        assertEquals(listOf("Wed", "10", "Jun"), listOf(R.id.tvAgendaDay, R.id.tvAgendaDate, R.id.tvMonth).map { first.text(it) })
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(first, second).map { it.findViewById<View>(R.id.vBottomSelector).visibility })
        // The selected day takes the theme's primaryDarkBg colour and other days take grey_66;
        // only the selected day shows its bottom selector.
        assertEquals(listOf(DialogUtils.resolveColor(activity, R.attr.primaryDarkBg), activity.getColor(R.color.grey_66)), listOf(color(first), color(second)))

        val card = view.row(R.id.rvAgenda, 0)
        assertEquals("09:00 - 10:30", card.text(R.id.ilTrackTopicName))
        val parts = card.findViewById<ViewGroup>(R.id.llPartsContainer)
        assertEquals(listOf("Opening keynote", "Panel: the next shelf"), (0 until parts.childCount).map { parts.getChildAt(it).text(R.id.tvPartTitle) })
        parts.getChildAt(0).findViewById<View>(R.id.ivStar).performClick()
        // Starring a part adds reg-anna to that part's starredBy list on the server.
        waitUntil { app.server.db["agenda"].objects()[0]["parts"].objects()[0]["starredBy"] == listOf("reg-anna") }
        // A card bound while the list holds it at no position (as while it is bound again) drops its taps.
        val adapter = view.findViewById<RecyclerView>(R.id.rvAgenda).adapter as AgendaAdapter
        // Builds and binds a holder outside the RecyclerView, so it has no adapter position.
        val loose = adapter.onCreateViewHolder(view.findViewById(R.id.rvAgenda), 0).also { adapter.onBindViewHolder(it, 0) }
        val stars = app.server.requests.count { it.path.endsWith("/star") }
        loose.itemView.findViewById<ViewGroup>(R.id.llPartsContainer).getChildAt(0).findViewById<View>(R.id.ivStar).performClick()
        waitUntil { true }
        // The count of /star requests is unchanged.
        assertEquals(stars, app.server.requests.count { it.path.endsWith("/star") })
        parts.getChildAt(0).findViewById<View>(R.id.tvDetails).performClick()
        // The details of a part show its speaker.
        waitUntil { "Per Holm" in texts(view) }

        second.performClick()
        // Picking the second day rebinds the agenda to that day's parts.
        waitUntil { shown<AgendaFragment>()!!.requireView().row(R.id.rvAgenda, 0).findViewById<ViewGroup>(R.id.llPartsContainer).getChildAt(0).text(R.id.tvPartTitle) == "Closing talk" }
    }

    /**
     * Collects the texts of every snackbar text view under the activity's decor view.
     */
    private fun snackbars() = views(activity.window.decorView)
        .filter { it.id == com.google.android.material.R.id.snackbar_text }.map { (it as TextView).text.toString() }

    private fun waitForIntent(): Intent {
        var intent: Intent? = null
        // Takes the next started activity on each check and keeps it in the local variable,
        // because the condition only returns a Boolean.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { intent = it } != null }
        return intent!!
    }
}
