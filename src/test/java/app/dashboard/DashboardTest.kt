/*
 * Exercises the dashboard inside a running MainActivity through its ActivityController, which lets
 * tests pause, stop, start and resume it. launch() records every navigation route, signs in and
 * waits for the dashboard and, by default, its two program cards. The getters re-read the current
 * fragment and the server's db on every access, so they follow navigation and live db edits.
 * loads() counts /dashboard requests, so reloads triggered by pulls, activity results or resumes
 * are detected by a rise over an earlier count.
 */
package app.dashboard

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.events.ClickSubject
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.dialog
import app.testing.dialogShown
import app.testing.pull
import app.testing.text
import app.testing.touch
import app.testing.waitUntil
import app.ui.BaseFragment
import com.shoptalk.eu.mobile.R
import events.AllEventsFragment
import events.EventListAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import scheduling.SchedulingFragment
import server.list
import server.obj
import server.objects
import sponsor.SponsorDetailsFragment

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class DashboardTest {
    private val app = TestApp()
    /**
     * Set by launch() through app.recordRoutes(); lastScreen() reads its final entry.
     */
    private lateinit var routes: List<Route>
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Read through the controller each time, so lifecycle changes made via controller apply to the
     * same activity.
     */
    private val activity get() = controller.get()
    private val dashboard get() = top() as DashboardFragment
    private val view get() = dashboard.requireView()
    /**
     * The first event's dashboard object in the server db; edits to it or to buyer change the next
     * dashboard answer.
     */
    private val ntd get() = app.server.db["events"].objects().first()["dashboard"].obj()
    private val buyer get() = ntd["programs"].objects().first()

    @After
    fun tearDown() = app.stop()

    /** Signed in as Anna; every route the app asks for is recorded, then handled as usual. */
    private fun launch(ready: () -> Boolean = { cards().childCount == 2 }) {
        routes = app.recordRoutes()
        app.signIn()
        controller = app.launch { (it.supportFragmentManager.findFragmentById(R.id.container) as? DashboardFragment)?.view != null }
        // The default readiness is two program cards; a test can pass another condition, such as a
        // shown snackbar.
        waitUntil(condition = ready)
    }

    private fun cards() = view.findViewById<RecyclerView>(R.id.rvDashboardActions)
    private fun card(position: Int) = cards().getChildAt(position)
    private fun View.list(id: Int) = findViewById<RecyclerView>(id)
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).text(id) }
    private fun lastScreen() = routes.last().screen
    private fun loads() = app.server.requests.count { it.path.endsWith("/dashboard") }
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.container)

    /**
     * Finds the action by its label in the card's action list. An unknown label gives index -1, so
     * getChildAt returns null and performClick throws.
     */
    private fun tapAction(card: Int, label: String) {
        val actions = card(card).list(R.id.rvProgramActions)
        actions.getChildAt(actions.texts(R.id.tvProgramActionName).indexOf(label)).performClick()
        waitUntil { true }
    }

    /**
     * Tab 1 is "Explore"; its tiles fill after the tap, so the wait ensures they can be read.
     */
    private fun openExplore(): RecyclerView {
        view.list(R.id.rvTabs).getChildAt(1).performClick()
        val tiles = view.list(R.id.rvExploreActions)
        waitUntil { tiles.childCount > 0 }
        return tiles
    }

    private fun tapTile(label: String) {
        val tiles = openExplore()
        tiles.getChildAt(tiles.texts(R.id.tvProgramActionName).indexOf(label)).performClick()
        waitUntil { true }
    }

    /**
     * Returns only after the refresh spinner stops, so checks after pull() see the reloaded data.
     */
    private fun pull() {
        val swipe = view.findViewById<SwipeRefreshLayout>(R.id.swDashboardActions)
        swipe.pull()
        waitUntil { !swipe.isRefreshing }
    }

    @Test
    fun showsSortedProgramCardsWithActionsTimelineAndTheHeader() {
        // Cards are sorted with the virtual program first. It shows seven actions, no timeline,
        // and a finished state label.
        launch()
        assertEquals("Nordic Trade Days 2026", view.text(R.id.tvEventName))
        assertEquals(listOf("My programs", "Explore"), view.list(R.id.rvTabs).texts(R.id.tvDashboardTabTitle))
        assertEquals(listOf("Matchmaking Program", "Buyer Program"), cards().texts(R.id.tvProgramName))
        assertEquals("Virtual", card(0).text(R.id.tvProgramLocation))
        assertEquals(7, card(0).list(R.id.rvProgramActions).childCount)
        assertEquals(View.GONE, card(0).list(R.id.rvTimelineActions).visibility)
        assertEquals(View.GONE, card(0).findViewById<View>(R.id.tvNoActions).visibility)
        assertEquals("Finished long", card(0).text(R.id.tvProgramState))
        assertEquals("10 Mar, 09:00", card(1).text(R.id.tvProgramDate))
        assertEquals(
            listOf("My meetings", "Meeting requests", "Tabletalk requests", "Activities", "Reimbursement opt-in", "Timeline"),
            card(1).list(R.id.rvProgramActions).texts(R.id.tvProgramActionName),
        )
        // The second card's timeline has four rows: an added action with status, a header, and a
        // row marked as only supported on desktop.
        val timeline = card(1).list(R.id.rvTimelineActions)
        assertEquals(4, timeline.childCount)
        assertEquals("Request more meetings", timeline.getChildAt(0).text(R.id.tvName))
        assertEquals("In progress", timeline.getChildAt(0).text(R.id.tvStatus))
        assertEquals("Before the event", timeline.getChildAt(1).text(R.id.tvHeader))
        assertEquals("Supported on desktop", timeline.getChildAt(3).text(R.id.tvNotSupported))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.mcFeedbackContainer).visibility)
        // The profile image counts as loaded once its drawable is a bitmap.
        waitUntil { view.findViewById<android.widget.ImageView>(R.id.ivProfileImage).drawable is BitmapDrawable }
    }

    @Test
    fun tabsSwitchAndATimelineActionRequestsItsScreen() {
        launch()
        // A timeline row's action button opens SchedulingFragment in the container; back returns
        // to the dashboard.
        card(1).list(R.id.rvTimelineActions).getChildAt(0).findViewById<View>(R.id.viewActionButton).performClick()
        waitUntil { top() is SchedulingFragment }
        activity.onBackPressedDispatcher.onBackPressed()

        // Switching to Explore hides the swipe area of the program cards and marks tab 1 with its
        // bottom selector.
        val tiles = openExplore()
        assertEquals(listOf("Speakers", "Contacts", "All events", "Acme Logistics", "Floor plan", "Agenda"), tiles.texts(R.id.tvProgramActionName))
        assertEquals(View.GONE, view.findViewById<View>(R.id.swDashboardActions).visibility)
        assertEquals(View.VISIBLE, view.list(R.id.rvTabs).getChildAt(1).findViewById<View>(R.id.vBottomSelector).visibility)
    }

    @Test
    fun reloadsOnPullAndAfterAnActivityResult() {
        launch()
        // The event is renamed on the server; the pull reloads it and the header follows.
        app.server.db["events"].objects().first()["name"] = "Nordic Trade Days"
        pull()
        waitUntil { view.text(R.id.tvEventName) == "Nordic Trade Days" }

        // The floor plan tile starts an activity for result. Delivering RESULT_OK back makes the
        // dashboard reload, which shows up as an extra /dashboard request.
        tapTile("Floor plan")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals("https://maps.example.com/ntd26", started.intent.dataString)
        val before = loads()
        shadowOf(activity).receiveResult(started.intent, android.app.Activity.RESULT_OK, Intent())
        waitUntil { loads() > before }
    }

    @Test
    fun theDashboardsBackButtonGoesBack() {
        launch()
        // Routing to the dashboard with showBackButton reveals the back arrow, and touching it
        // finishes the activity.
        activity.activityNavigationHandler.navigate(activity, Route(Screen.DASHBOARD, DashboardArgs(showBackButton = true)))
        waitUntil { dashboard.view?.findViewById<View>(R.id.ivDashboardBack)?.visibility == View.VISIBLE }
        touch(view.findViewById(R.id.ivDashboardBack))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aTimelineTappedWhileStoppedLeavesTheTimelineWorking() {
        launch()
        // The first Timeline tap arrives while the activity is stopped. After resuming, a second
        // tap must still open ProgramTimelineFragment as a child of the dashboard.
        controller.pause().stop()
        tapAction(1, "Timeline")
        controller.start().resume()
        Thread.sleep(600)
        tapAction(1, "Timeline")
        waitUntil { dashboard.childFragmentManager.findFragmentByTag(ProgramTimelineFragment::class.java.name)?.view != null }
    }

    @Test
    fun aFailedLoadOffersRetry() {
        // Pointing the selection at an unknown event makes the load fail with a snackbar carrying
        // the server's message.
        app.server.db["selectedEvents"].obj()["reg-anna"] = "gone"
        launch { activity.window.decorView.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        val snackbar = activity.window.decorView
        assertEquals("No such event", snackbar.text(com.google.android.material.R.id.snackbar_text))
        // Clearing the selection before pressing the snackbar's action lets the retry load the two
        // cards.
        app.server.db["selectedEvents"].obj().clear()
        snackbar.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        waitUntil { cards().childCount == 2 }
    }

    @Test
    fun feedbackCardShowsTheServersTextsOrGo() {
        launch()
        assertEquals("How was your day at the fair?", view.text(R.id.tvFeedbackMessage))
        assertEquals("Give feedback", view.text(R.id.tvFeedbackActionMain))
        // Without a secondaryAction, the feedback button falls back to "Go".
        ntd["actions"].objects().last()["secondaryAction"] = null
        pull()
        assertEquals("Go", view.text(R.id.tvFeedbackActionMain))
    }

    @Test
    fun reimbursementAnswerIsSentToTheServer() {
        launch()
        // The opt-in action asks for confirmation, and the positive button stores optedIn = true
        // in that action's server parameters.
        tapAction(1, "Reimbursement opt-in")
        waitUntil { dialogShown() }
        assertEquals("Opt in to reimbursement", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val parameters = buyer["actions"].objects().first { it["id"] == 16L }["parameters"].obj()
        waitUntil { parameters["optedIn"] == true }

        // The card then offers opt-out instead. Cancelling its dialog with the negative button
        // leaves optedIn true.
        waitUntil { "Reimbursement opt-out" in card(1).list(R.id.rvProgramActions).texts(R.id.tvProgramActionName) }
        Thread.sleep(600)
        tapAction(1, "Reimbursement opt-out")
        waitUntil { dialog().findViewById<TextView>(android.R.id.message)?.text.toString() == "Opt out of reimbursement" }
        dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertEquals(true, parameters["optedIn"])
    }

    @Test
    fun programTimelineShowsTheServersTimelineErrorsRetryAndCloses() {
        launch()
        // Taps the Buyer card's Timeline action and waits until the child ProgramTimelineFragment
        // has a view.
        fun open(): ProgramTimelineFragment {
            Thread.sleep(600)
            tapAction(1, "Timeline")
            val tag = ProgramTimelineFragment::class.java.name
            waitUntil { dashboard.childFragmentManager.findFragmentByTag(tag)?.view != null }
            return dashboard.childFragmentManager.findFragmentByTag(tag) as ProgramTimelineFragment
        }
        // Closing removes the fragment, so isAdded turns false.
        fun ProgramTimelineFragment.close() {
            touch(requireView().findViewById(R.id.tvCloseProgramTimeline))
            waitUntil { !isAdded }
        }

        // The server timeline gives three rows, and a step name fits on one line.
        var timeline = open()
        val rows = timeline.requireView().list(R.id.rvTimeline)
        waitUntil { rows.childCount == 3 }
        assertEquals("Buyer Program", timeline.requireView().text(R.id.tvProgramName))
        assertEquals("Complete your profile", rows.getChildAt(1).text(R.id.tvName))
        assertEquals(1, rows.getChildAt(1).findViewById<TextView>(R.id.tvName).lineCount)
        assertEquals("Close", timeline.requireView().text(R.id.tvCloseProgramTimeline))
        timeline.close()

        // An empty timeline shows "No results found" with no retry button. The steps are kept so
        // they can be restored later.
        val steps = buyer["timeline"]
        buyer["timeline"] = mutableListOf<Any?>()
        timeline = open()
        waitUntil { timeline.requireView().findViewById<TextView>(R.id.tvErrorText2)?.text == "No results found" }
        assertEquals(View.GONE, timeline.requireView().findViewById<View>(R.id.bErrorRetry).visibility)
        timeline.close()

        // An unknown program id makes the server answer "No such program" with Retry. Restoring
        // the id and the steps lets Retry fill the list again.
        buyer["program"].obj()["id"] = 99L
        timeline = open()
        waitUntil { timeline.requireView().findViewById<TextView>(R.id.tvErrorText2)?.text == "No such program" }
        buyer["program"].obj()["id"] = 1L
        buyer["timeline"] = steps
        timeline.requireView().findViewById<View>(R.id.bErrorRetry).performClick()
        waitUntil { timeline.requireView().list(R.id.rvTimeline).childCount == 3 }
        timeline.close()
    }

    @Test
    fun allEventsListsTheServersEventsAndTheChosenOneBecomesTheDashboards() {
        launch()
        // The "All events" tile routes to ALL_EVENTS, which lists two events and the user's
        // registration name. Only the first event shows its timeline link.
        tapTile("All events")
        assertEquals(Screen.ALL_EVENTS, lastScreen())
        waitUntil { (top() as? AllEventsFragment)?.view != null }
        val events = top()!!.requireView()
        val list = events.list(R.id.rvAllEvents)
        waitUntil { list.childCount == 2 }
        assertEquals("Anna Berg", events.text(R.id.tvRegName))
        assertEquals(listOf("Nordic Trade Days 2026", "Baltic Food Expo"), list.texts(R.id.tvEventName))
        assertEquals(View.GONE, list.getChildAt(1).findViewById<View>(R.id.tvProgramTimeline).visibility)
        val shown = list.getChildAt(0)
        assertEquals(View.VISIBLE, shown.findViewById<View>(R.id.tvProgramTimeline).visibility)
        (list.adapter as EventListAdapter).onBindViewHolder(list.getChildViewHolder(shown) as EventListAdapter.EventViewHolder, 1)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.tvProgramTimeline).visibility)
        assertEquals(View.GONE, shown.findViewById<View>(R.id.ivDateIcon).visibility)
        list.adapter!!.notifyItemChanged(0)
        waitUntil { list.getChildAt(0).findViewById<View>(R.id.tvProgramTimeline).visibility == View.VISIBLE }
        waitUntil { events.findViewById<android.widget.ImageView>(R.id.ivProfileImage).drawable is BitmapDrawable }

        // Choosing the second event stores its id as the server selection. The dashboard returns
        // with that event's name and its empty-state message.
        list.getChildAt(1).performClick()
        waitUntil { top() is DashboardFragment && !dashboard.isHidden }
        assertEquals("bfe26", app.server.db["selectedEvents"].obj()["reg-anna"])
        waitUntil { view.text(R.id.tvEventName) == "Baltic Food Expo" }
        assertEquals("Nothing here yet. Please check back later.", view.text(R.id.tvEmptyMyActions))
    }

    @Test
    fun sponsorDetailsShowTheSponsorOpenItsLinkAndClose() {
        launch()
        // The sponsor tile opens SponsorDetailsFragment. Its name opens the sponsor's link in a
        // new activity, and the close icon removes the fragment.
        tapTile("Acme Logistics")
        val tag = SponsorDetailsFragment::class.java.name
        waitUntil { activity.supportFragmentManager.findFragmentByTag(tag)?.view != null }
        val sponsor = activity.supportFragmentManager.findFragmentByTag(tag) as SponsorDetailsFragment
        waitUntil { sponsor.requireView().text(R.id.tvSponsorName) == "Acme Logistics" }
        assertEquals("Freight and warehousing across the Nordics.", sponsor.requireView().text(R.id.tvSponsorDescription))
        assertEquals(1, sponsor.requireView().findViewById<TextView>(R.id.tvSponsorName).lineCount)
        sponsor.requireView().findViewById<View>(R.id.tvSponsorName).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://acme.example.com", shadowOf(activity).nextStartedActivity.dataString)
        touch(sponsor.requireView().findViewById(R.id.ivSponsorDetailClose))
        waitUntil { !sponsor.isAdded }
    }

    @Test
    fun baseFragmentRelaysHiddenStateColoursTheStatusBarResumesItsControllerAndClearsOnViewDestroy() {
        launch()
        // Reads the private hiddenStateRelay by reflection, so every hidden-state value the
        // dashboard relays is collected.
        val fragment = dashboard
        val hidden = mutableListOf<Boolean>()
        @Suppress("UNCHECKED_CAST")
        (BaseFragment::class.java.getDeclaredField("hiddenStateRelay").apply { isAccessible = true }.get(fragment) as ClickSubject<Boolean>)
            .subscribe { hidden += it }

        var before = loads()
        // Pausing and resuming the activity alone makes the dashboard reload.
        controller.pause().resume()
        waitUntil { loads() > before }

        // Opening All events hides the dashboard. Popping back shows it again, reloads, and leaves
        // exactly the relayed values true then false.
        activity.activityNavigationHandler.navigate(activity, Route(Screen.ALL_EVENTS))
        waitUntil { fragment.isHidden }
        // The status bar colour is cleared first, so the blue_dark check proves the returning
        // dashboard set it again.
        activity.window.statusBarColor = 0
        before = loads()
        activity.supportFragmentManager.popBackStack()
        waitUntil { !fragment.isHidden && loads() > before }
        assertEquals(listOf(true, false), hidden)
        assertEquals(ContextCompat.getColor(activity, R.color.blue_dark), activity.window.statusBarColor)

        // Detaching destroys the fragment's view, which empties the disposables it held while
        // shown.
        assertTrue(fragment.disposables.size() > 0)
        activity.supportFragmentManager.beginTransaction().detach(fragment).commitNow()
        assertEquals(0, fragment.disposables.size())
    }
}
