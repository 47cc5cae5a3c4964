/*
 * Opens the contact list through the activity's navigation handler and reads the rows or the error
 * state it ends in. The activity is created lazily on first use by open(), signing in and waiting
 * for the dashboard fragment. Each test therefore starts from the dashboard and routes to
 * CONTACT_LIST with optional share args.
 */
package app.contactlist

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dashboard.DashboardFragment
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.text
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContactListTest {
    private val app = TestApp()
    /**
     * The lazy block runs once per test instance, so a second open() reuses the same launched
     * activity.
     */
    private val activity by lazy {
        app.signIn()
        app.launch { it.supportFragmentManager.findFragmentByTag(DashboardFragment::class.java.name) != null }.get()
    }

    @After
    fun tearDown() = app.stop()

    /** Opens the contact list (of [args]' share) in the app signed in as Anna and waits until it shows a state. */
    private fun open(args: ContactListArgs? = null): View {
        // Null args open the default share; the tests show that this is "sh-1".
        activity.activityNavigationHandler.navigate(activity, Route(Screen.CONTACT_LIST, args))
        val fragment = { activity.supportFragmentManager.findFragmentByTag(ContactListFragment::class.java.name) }
        // Done when rows appear or the error text is shown, which covers both the filled and the
        // empty or error states.
        waitUntil { fragment()?.view?.let { it.rows().isNotEmpty() || it.findViewById<View>(R.id.tvErrorText2)?.isShown == true } == true }
        return fragment()!!.requireView()
    }

    private fun View.rows() = findViewById<RecyclerView>(R.id.rvContacts).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * The default share yields two contacts in order. "sh-2" has none, so the empty message shows
     * and the list is GONE.
     */
    @Test
    fun theSharesContactsBecomeItemsOrTheEmptyState() {
        assertEquals(listOf("Erik Dahl", "Sofia Nilsson"), open().rows().map { it.text(R.id.tvContactName) })
        val empty = open(ContactListArgs("sh-2"))
        assertEquals("No results found" to View.GONE, empty.text(R.id.tvErrorText2) to empty.findViewById<View>(R.id.rvContacts).visibility)
    }

    /**
     * A contact without notes shows an empty string; several notes are joined by line breaks. The
     * notes fetch is scoped by share and the CONTACT entity type.
     */
    @Test
    fun theNotesOfTheSharesContactsAreShownWithThem() {
        val rows = open().rows()
        assertEquals(listOf("", "Met at the opening keynote\nSend the spring catalogue"), rows.map { it.text(R.id.tvContactNotes) })
        assertEquals(mapOf("share" to "sh-1", "entityType" to "CONTACT"), app.server.requests.last { it.path.endsWith("/notes") }.query)
    }

    /**
     * An unknown share shows the server's own message with a Retry button in place of the list.
     */
    @Test
    fun anUnknownShareGivesTheErrorStateWithTheServersMessage() {
        val view = open(ContactListArgs("sh-404"))
        assertEquals("Share not found" to "Retry", view.text(R.id.tvErrorText2) to view.text(R.id.bErrorRetry))
        assertEquals(View.GONE, view.findViewById<View>(R.id.rvContacts).visibility)
    }
}
