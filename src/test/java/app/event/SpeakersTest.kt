/*
 * Robolectric tests that drive the speaker carousel and the speaker-details screen of MainActivity
 * through TestApp, which runs an in-process server whose db the tests read back. Each test calls
 * open first, which records routes, signs in, launches the activity and navigates with
 * activityNavigationHandler. It then polls views with waitUntil before asserting, because loading,
 * paging and dialogs finish asynchronously. routes keeps every route the app navigates to, so a
 * test can check the last one. tearDown stops the app after each test.
 */
package app.event

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.viewpager.widget.ViewPager
import agenda.AgendaFragment
import app.MainActivity
import app.speaker.details.SpeakerDetailsFragment
import app.navigation.Route
import app.navigation.Screen
import app.speaker.SpeakerDetailsArgs
import app.speaker.SpeakerListArgs
import app.testing.TestApp
import app.testing.dialog
import app.testing.noteField
import app.testing.text
import app.testing.waitUntil
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import server.obj

@RunWith(AndroidJUnit4::class)
class SpeakersTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own TestApp and server
     * state.
     */
    private val app = TestApp()
    /**
     * Set by open; reading routes or activity before open runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var routes: List<Route>
    private lateinit var activity: MainActivity

    @After
    fun tearDown() = app.stop()

    /** Starts the app signed in (as [regKey]), waits for its first route, then follows [route]; returns the screen's view. */
    private fun open(route: Route, regKey: String = "reg-anna"): View {
        // Recording starts before launch so the first route is captured, which the launch
        // condition waits for.
        routes = app.recordRoutes()
        app.signIn(regKey)
        activity = app.launch { routes.isNotEmpty() }.get()
        activity.activityNavigationHandler.navigate(activity, route)
        // Only the SPEAKERS screen maps to the list fragment; every other screen is awaited as the
        // details fragment.
        return shown(if (route.screen == Screen.SPEAKERS) SpeakerListFragment::class.java else SpeakerDetailsFragment::class.java)
    }

    /**
     * Fragments are looked up by a tag equal to their class's full name, so polling for a non-null
     * view means the fragment is both added and inflated before requireView runs.
     */
    private fun shown(type: Class<out Fragment>): View {
        waitUntil { activity.supportFragmentManager.findFragmentByTag(type.name)?.view != null }
        return activity.supportFragmentManager.findFragmentByTag(type.name)!!.requireView()
    }

    /**
     * ViewPager only has the current page and its neighbours as children, so this searches those;
     * first throws NoSuchElementException if no attached page shows the name.
     */
    private fun ViewPager.page(name: String) = (0 until childCount).map { getChildAt(it) }.first { it.text(R.id.tvSpeakerName) == name }

    /**
     * Robolectric's drawable shadow records the resource id the drawable was inflated from, so
     * icons are compared as R.drawable ids.
     */
    private fun View.drawableRes(id: Int) = shadowOf(findViewById<android.widget.ImageView>(id).drawable).createdFromResId

    @Test
    fun carouselOpensAtTheGivenSpeakerWithDotsArrowsPagesAndBack() {
        // Starting at index 1 of three speakers puts the pager in the middle: both arrows are
        // enabled and all three pages are children, one on each side of the current one.
        val view = open(Route(Screen.SPEAKERS, SpeakerListArgs(1)))
        val pager = view.findViewById<ViewPager>(R.id.vpSpeakerList)
        val left = view.findViewById<View>(R.id.ivLeftIndication)
        val right = view.findViewById<View>(R.id.ivRightIndication)
        waitUntil { pager.adapter != null && pager.childCount == 3 }
        assertEquals(1, pager.currentItem)
        // The indicator's first child holds one dot per speaker, three here.
        assertEquals(3, (view.findViewById<ViewGroup>(R.id.diDotsIndicator).getChildAt(0) as ViewGroup).childCount)
        assertTrue(left.isEnabled && right.isEnabled)

        val david = pager.page("David Okafor")
        assertEquals("Chief Supply Chain Officer", david.text(R.id.tvDesignation))
        assertEquals("Baltic Freight AB", david.text(R.id.tvCompany))
        assertEquals("https://www.linkedin.com/in/david-okafor", david.text(R.id.tvSocialMediaUrl))
        assertEquals("David builds resilient supply chains.", david.text(R.id.tvDesc))
        // The speaker image arrives asynchronously, so the test waits until a BitmapDrawable
        // replaces whatever was shown before.
        waitUntil { david.findViewById<android.widget.ImageView>(R.id.ivSpeakerImage).drawable is android.graphics.drawable.BitmapDrawable }
        // A speaker without a social link has that field hidden rather than blank.
        assertEquals(View.GONE, pager.page("Lena Haugen").findViewById<View>(R.id.tvSocialMediaUrl).visibility)

        // Moving from index 1 to 2 reaches the last page, which disables the right arrow and swaps
        // in its inactive icon; two left taps then go 2 to 1 to 0 and disable the left arrow
        // instead.
        right.performClick()
        waitUntil { !right.isEnabled }
        assertEquals(2, pager.currentItem)
        assertEquals(R.drawable.ic_next_circle_icon_inactive, view.drawableRes(R.id.ivRightIndication))
        left.performClick()
        left.performClick()
        waitUntil { !left.isEnabled }
        assertEquals(0, pager.currentItem)
        assertTrue(right.isEnabled)

        // Back pops the list fragment, so its tag disappears from the fragment manager.
        view.findViewById<View>(R.id.ivBack).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(SpeakerListFragment::class.java.name) == null }
    }

    @Test
    fun tappingATabSelectsItReportsItsPositionAndTurnsThePage() {
        // With no args the carousel starts at index 0.
        val view = open(Route(Screen.SPEAKERS))
        val fragment = activity.supportFragmentManager.findFragmentByTag(SpeakerListFragment::class.java.name) as SpeakerListFragment
        val tabs = view.findViewById<RecyclerView>(R.id.rvAgendaTabs)
        val reported = mutableListOf<Int>()
        // Subscribing before the tap captures the emission; each reported value is the tapped
        // tab's position.
        fragment.tabs.tabSelectionStream.subscribe { reported += it.content }
        waitUntil { tabs.childCount == 3 }
        // Tabs are titled with the speaker names in list order.
        assertEquals(listOf("Maria Lindqvist", "David Okafor", "Lena Haugen"), (0..2).map { tabs.getChildAt(it).text(R.id.tvTabTitle) })

        // Tapping the third tab reports position 2 exactly once, turns the pager to page 2 and
        // moves the bottom selector bar from tab 0 to tab 2.
        tabs.getChildAt(2).performClick()
        waitUntil { fragment.tabs.currentList[2].selected }
        assertEquals(listOf(2), reported)
        assertEquals(2, view.findViewById<ViewPager>(R.id.vpSpeakerList).currentItem)
        waitUntil { tabs.getChildAt(0).findViewById<View>(R.id.vBottomSelector).visibility == View.GONE }
        assertEquals(View.VISIBLE, tabs.getChildAt(2).findViewById<View>(R.id.vBottomSelector).visibility)
    }

    @Test
    fun tappingASpeakerOpensItsDetailsWithSessionsAndLink() {
        val pager = open(Route(Screen.SPEAKERS)).findViewById<ViewPager>(R.id.vpSpeakerList)
        // At index 0 the pager holds only the current page and the next one, so two children.
        waitUntil { pager.childCount == 2 }
        pager.page("Maria Lindqvist").findViewById<View>(R.id.ilSpeakerInfo).performClick()
        val view = shown(SpeakerDetailsFragment::class.java)
        // The details route carries the tapped speaker's id.
        assertEquals(Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs("sp-1")), routes.last())
        val sessions = view.findViewById<RecyclerView>(R.id.rvSessionContainer)
        waitUntil { sessions.adapter?.itemCount == 2 }
        assertEquals("Maria Lindqvist", view.text(R.id.tvSpeakerName))
        assertEquals("Nordhaus Group", view.text(R.id.tvCompany))
        assertEquals("Maria leads retail innovation across the Nordic stores.", view.text(R.id.tvDesc))
        // The sessions header uses the speaker's first name.
        assertEquals("Sessions with Maria", view.text(R.id.tvSessionName))
        // Once loaded, both the spinner and the error container are hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.pLoadingView).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.rlSpeakerDetailStateContainer).visibility)

        // The link opens an ACTION_VIEW intent for its URL; Robolectric records the started
        // activity instead of launching it.
        view.findViewById<View>(R.id.tvSocialMediaUrl).performClick()
        waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://www.linkedin.com/in/maria-lindqvist", browser.action to browser.dataString)

        // Tapping a session navigates to the agenda with no arguments.
        sessions.getChildAt(0).performClick()
        waitUntil { activity.supportFragmentManager.findFragmentByTag(AgendaFragment::class.java.name)?.view != null }
        assertEquals(Route(Screen.AGENDA), routes.last())
    }

    @Test
    fun notesAreKeptAtTheServerPerUserAndShowAgain() {
        var view = open(Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs("sp-1")))
        waitUntil { view.findViewById<View>(R.id.ivNotes).visibility == View.VISIBLE }
        // An empty note shows the outline note icon.
        assertEquals(R.drawable.ic_note, view.drawableRes(R.id.ivNotes))
        // noteField opens the note dialog from the icon and returns its input, which starts empty;
        // the entered text has surrounding spaces.
        noteField(view.findViewById(R.id.ivNotes)).apply { assertEquals("", text.toString()) }.setText("  Ask about the 2030 store ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { view.drawableRes(R.id.ivNotes) == R.drawable.ic_note_filled }
        // The server keeps notes per signed-in user, keyed by speaker id, with the text trimmed.
        assertEquals(mapOf("sp-1" to "Ask about the 2030 store"), app.server.db["speakerNotes"].obj()["anna@example.com"])

        // Navigating again adds a second details fragment, which must load the saved note from the
        // server.
        activity.activityNavigationHandler.navigate(activity, Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs("sp-1")))
        waitUntil { activity.supportFragmentManager.fragments.count { it is SpeakerDetailsFragment } == 2 }
        view = shown(SpeakerDetailsFragment::class.java)
        waitUntil { view.findViewById<View>(R.id.ivNotes).visibility == View.VISIBLE && view.drawableRes(R.id.ivNotes) == R.drawable.ic_note_filled }
        // A whitespace-only note counts as deletion: the icon reverts and the user's map ends up
        // empty.
        noteField(view.findViewById(R.id.ivNotes)).apply { assertEquals("Ask about the 2030 store", text.toString()) }.setText(" ")
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { view.drawableRes(R.id.ivNotes) == R.drawable.ic_note }
        assertEquals(emptyMap<String, Any?>(), app.server.db["speakerNotes"].obj()["anna@example.com"])
    }

    @Test
    fun unknownSpeakerShowsNoResultsWithoutRetry() {
        // An unknown speaker id shows the no-results text with no retry button and hides the
        // bookmark star.
        val view = open(Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs("sp-404")))
        val state = view.findViewById<View>(R.id.rlSpeakerDetailStateContainer)
        waitUntil { state.visibility == View.VISIBLE }
        assertEquals("No results found", state.text(R.id.tvErrorText2))
        assertEquals(View.GONE, state.findViewById<View>(R.id.bErrorRetry).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.ivFav).visibility)
    }

    @Test
    fun refusedLoadShowsTheServersMessageAndRetryLoadsAgain() {
        // Signing in with this other registration key makes the server refuse the load, and its
        // message is shown together with a Retry button.
        val view = open(Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs("sp-3")), regKey = "reg-gone")
        val state = view.findViewById<View>(R.id.rlSpeakerDetailStateContainer)
        waitUntil { state.visibility == View.VISIBLE }
        assertEquals("Not signed in", state.text(R.id.tvErrorText2))
        assertEquals("Retry", state.text(R.id.bErrorRetry))

        // Signing in with the default key before tapping Retry lets the second load succeed.
        app.signIn()
        state.findViewById<View>(R.id.bErrorRetry).performClick()
        // Retry swaps to the spinner synchronously, so these hold before any wait.
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.pLoadingView).visibility)
        assertEquals(View.GONE, state.visibility)
        waitUntil { view.text(R.id.tvSpeakerName) == "Lena Haugen" }
        assertEquals(View.GONE, view.findViewById<View>(R.id.pLoadingView).visibility)
        // The sessions header stays empty for this speaker.
        assertEquals("", view.text(R.id.tvSessionName))
    }

    @Test
    fun bookmarkTogglesAtTheServerPerUserAndAnimates() {
        val view = open(Route(Screen.SPEAKER_DETAILS, SpeakerDetailsArgs("sp-1")))
        val star = view.findViewById<View>(R.id.ivFav)
        waitUntil { star.visibility == View.VISIBLE }
        val fragment = activity.supportFragmentManager.findFragmentByTag(SpeakerDetailsFragment::class.java.name)!!
        // Reads private Animation fields by reflection, so renaming scaleOutAnimation or
        // scaleInAnimation in the fragment breaks this test.
        val animation = { name: String -> SpeakerDetailsFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(fragment) as Animation }
        assertEquals(R.drawable.ic_bookmark_border, view.drawableRes(R.id.ivFav))
        // Neither animation runs before the first tap.
        assertFalse(animation("scaleOutAnimation").hasStarted() || animation("scaleInAnimation").hasStarted())

        // Bookmarking fills the icon, starts the scale-out animation and adds the id to this
        // user's list on the server; another user's existing bookmark of the same speaker sits
        // alongside it.
        star.performClick()
        waitUntil { view.drawableRes(R.id.ivFav) == R.drawable.ic_bookmark }
        assertTrue(animation("scaleOutAnimation").hasStarted())
        val bookmarks = app.server.db["speakerBookmarks"].obj()
        assertEquals(listOf("sp-1"), bookmarks["anna@example.com"])
        assertEquals(listOf("sp-1"), bookmarks["jonas@example.com"])

        Thread.sleep(600)
        // Unbookmarking runs the scale-in animation and removes the id only from this user's list,
        // leaving the other user's entry unchanged.
        star.performClick()
        waitUntil { view.drawableRes(R.id.ivFav) == R.drawable.ic_bookmark_border }
        assertTrue(animation("scaleInAnimation").hasStarted())
        assertFalse("sp-1" in (bookmarks["anna@example.com"] as List<*>))
        assertEquals(listOf("sp-1"), bookmarks["jonas@example.com"])
    }
}
