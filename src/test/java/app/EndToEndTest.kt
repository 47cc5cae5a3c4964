/*
 * One long Robolectric test logs in through the login form and then opens each feature screen from
 * the dashboard in turn. A table pairs each dashboard label with the screen class it should open
 * and a text from the server data that must show there. For each entry, the test taps the label
 * (through Explore when it is not yet shown) and waits for a visible instance showing that text.
 * It then closes the screen with the dialog's back or the back dispatcher and waits for the
 * dashboard to return.
 */
package app

import activity.selection.AssociatedProgramTimeSlotSelectorFragment
import agenda.AgendaFragment
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.acceptreject.AcceptRejectListingFragment
import app.activitylist.ActivityListFragment
import app.contactlist.ContactListFragment
import app.dashboard.DashboardFragment
import app.dashboard.ProgramTimelineFragment
import app.event.SpeakerListFragment
import app.profile.products.ProductListFragment
import app.schedule.list.ScheduleListingFragment
import app.testing.TestApp
import app.savedviews.SavedViewsFragment
import com.norrovan.plugins.PluginSelectionFragment
import app.testing.viewWithText
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import events.AllEventsFragment
import feedback.form.FeedbackFormFragment
import more.MoreFragment
import more.MoreHostActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import reimbursement.ReimbursementHostFragment
import scheduling.SchedulingFragment
import sponsor.SponsorDetailsFragment

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w400dp-h2000dp")
class EndToEndTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    /**
     * Walks up from the view to the first ancestor that has a click listener, so tapping a label
     * reaches its clickable row or card. If no ancestor has one, first throws
     * NoSuchElementException.
     */
    private fun tap(view: View) = generateSequence(view) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

    @Test
    fun logsInAndOpensEveryFeatureScreenThroughTheDashboardsTaps() {
        val activity = app.launch().get()
        val screens = activity.supportFragmentManager
        activity.findViewById<EditText>(R.id.etUname).setText("anna@example.com")
        activity.findViewById<EditText>(R.id.etPass).setText("secret1")
        activity.findViewById<View>(R.id.relativeLayout2).performClick()
        // The dashboard counts as ready once its Activities label is shown.
        waitUntil { (screens.findFragmentById(R.id.container) as? DashboardFragment)?.view?.let { viewWithText(it, "Activities") } != null }
        val dashboard = screens.findFragmentById(R.id.container) as DashboardFragment

        // A tap on the dashboard's text (or its profile image) -> the screen it opens, with a text of its data.
        val table = listOf(
            "My meetings" to (ScheduleListingFragment::class.java to "Topic: Sustainable packaging"),
            "Meeting requests" to (AcceptRejectListingFragment::class.java to "3 of 5 pending"),
            "Tabletalk requests" to (AcceptRejectListingFragment::class.java to "Eva Holm"),
            "Activities" to (ActivityListFragment::class.java to "Wine tasting"),
            "Timeline" to (ProgramTimelineFragment::class.java to "Complete your profile"),
            "Products" to (ProductListFragment::class.java to "Smoked salmon"),
            "Reimbursement" to (ReimbursementHostFragment::class.java to "Taxi to the venue"),
            "Time slots" to (AssociatedProgramTimeSlotSelectorFragment::class.java to "Harbour boat tour"),
            "Saved views" to (SavedViewsFragment::class.java to "Nordic buyers"),
            "Plugins" to (PluginSelectionFragment::class.java to ""),
            "Meeting scheduling" to (SchedulingFragment::class.java to ""),
            "Profile photo" to (MoreHostActivity::class.java to ""),
            "Give feedback" to (FeedbackFormFragment::class.java to "How was the event?"),
            "profile image" to (MoreFragment::class.java to "anna@example.com"),
            "Speakers" to (SpeakerListFragment::class.java to "Maria Lindqvist"),
            "All events" to (AllEventsFragment::class.java to "Baltic Food Expo"),
            "Contacts" to (ContactListFragment::class.java to "Erik Dahl"),
            "Agenda" to (AgendaFragment::class.java to "Opening keynote"),
            "Acme Logistics" to (SponsorDetailsFragment::class.java to "Freight and warehousing across the Nordics."),
        )
        for ((tap, expected) in table) {
            val (screen, data) = expected
            val view = dashboard.requireView()
            // The profile image has no text, so it is clicked by its id.
            if (tap == "profile image") {
                view.findViewById<View>(R.id.ivProfileImage).performClick()
            } else {
                // Labels not shown at first appear after a tap on Explore.
                if (viewWithText(view, tap) == null) tap(viewWithText(view, "Explore")!!)
                waitUntil { viewWithText(view, tap) != null }
                tap(viewWithText(view, tap)!!)
            }
            // This entry starts a separate activity rather than a fragment, so only the started
            // intent's class name is checked.
            if (screen == MoreHostActivity::class.java) {
                waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
                assertEquals(screen.name, shadowOf(activity).nextStartedActivity.component!!.className)
                continue
            }
            var opened: Fragment? = null
            waitUntil {
                // Looks in both the activity's and the dashboard's child fragments and takes the
                // last visible match. The two AcceptRejectListingFragment entries each find a
                // fresh instance, because the previous one had to be removed before the loop moved
                // on.
                opened = (screens.fragments + dashboard.childFragmentManager.fragments).lastOrNull { screen.isInstance(it) && it.isVisible }
                // An empty data text only requires the matching screen to have a view.
                opened?.view?.let { data.isEmpty() || viewWithText(it, data) != null } == true
            }
            // Dialog fragments are closed through their dialog's back press; other screens go
            // through the activity's back dispatcher.
            if ((opened as? DialogFragment)?.showsDialog == true) (opened as DialogFragment).requireDialog().onBackPressed()
            else activity.onBackPressedDispatcher.onBackPressed()
            // Waits until that fragment is removed and the dashboard is visible again before the
            // next entry.
            waitUntil { !opened!!.isAdded && dashboard.isVisible }
            // A fixed 600 ms pause after each close, before the next tap.
            Thread.sleep(600)
        }
    }
}
