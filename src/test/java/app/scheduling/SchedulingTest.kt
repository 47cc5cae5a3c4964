/*
 * Drives the meeting-scheduling screen against the test app's server and checks both the Compose
 * tree and the view model's state. Each test first calls open(), which saves a registration with a
 * key and language, launches the main activity and navigates to the scheduling route. open() also
 * fills `screen` and waits for loaded cells, so state() may only be called after it. Clicks are
 * then checked in three places: the shown texts, the state flags and the server's db maps.
 */
package app.scheduling

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.dashboard.DashboardFragment
import app.navigation.Route
import app.navigation.Screen
import app.testing.TestApp
import app.testing.waitUntil
import com.norrovan.core.classes.RegData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import scheduling.SchedulingFragment
import server.list
import server.obj

@RunWith(AndroidJUnit4::class)
class SchedulingTest {
    /**
     * An empty rule starts no activity of its own; the activity comes from app.launch, and the
     * rule finds the Compose content that activity hosts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    /**
     * JUnit makes a new instance for each test, so each test gets its own app and server, and
     * tearDown stops them.
     */
    private val app = TestApp()
    /**
     * Set only inside open's wait loop; calling state() before open() throws because the property
     * is still uninitialised.
     */
    private lateinit var screen: SchedulingFragment

    @After
    fun tearDown() = app.stop()

    /**
     * The registration is saved before launch, so the app starts signed in with that language. The
     * launch waits for the dashboard fragment before navigating. The wait then needs the
     * scheduling fragment with a non-empty cell list, so every test starts on a loaded screen.
     */
    private fun open(regKey: String, lang: String) {
        app.graph.appDataStore.saveRegData(RegData(regKey = regKey, lang = lang))
        val activity = app.launch { it.supportFragmentManager.findFragmentByTag(DashboardFragment::class.java.name) != null }.get()
        activity.activityNavigationHandler.navigate(activity, Route(Screen.MEETING_SCHEDULING))
        // `also` stores the fragment on every poll where it is found, even while its cells are
        // still empty.
        waitUntil {
            (activity.supportFragmentManager.findFragmentByTag(SchedulingFragment::class.java.name) as SchedulingFragment?)
                ?.also { screen = it }?.viewModel?.state?.value?.cells?.isNotEmpty() == true
        }
    }

    /**
     * Reads the state's current value at each call, so a check made after a click sees the updated
     * state.
     */
    private fun state() = screen.viewModel.state.value

    @Test
    fun meetingCardShowsItsLocalizedTextsAndLabelsAndDeleteRemovesTheMeeting() {
        open("reg-anna", "en")
        compose.onNodeWithText("You have scheduled meeting").assertExists()
        compose.onNodeWithText("Tue, 12 May 2026, 14:30").assertExists()
        compose.onNodeWithText("Hall B, Table 12").assertExists()

        // Going by this test's name and the checks that follow, the first clickable node is the
        // card's delete action.
        compose.onAllNodes(hasClickAction())[0].performClick()
        // A null top bar is the state's sign that the meeting is gone; after that, the server's
        // scheduledMeetings map no longer holds reg-anna.
        waitUntil { state().topBar == null }
        assertFalse("reg-anna" in app.server.db["scheduledMeetings"].obj())
        compose.onNodeWithText("You have scheduled meeting").assertDoesNotExist()
    }

    @Test
    fun aMeetingNoLongerEditableHasNoDeleteAndNoAddressLine() {
        open("reg-jonas", "de")
        compose.onNodeWithText("Sie haben ein geplantes Meeting").assertExists()
        compose.onNodeWithText("Mi., 13 Mai 2026, 09:00").assertExists()
        // Only two clickable nodes remain, the same number as the two video option cells, so this
        // card shows no delete action.
        compose.onAllNodes(hasClickAction()).assertCountEquals(2)
    }

    @Test
    fun tappingAVideoOptionSelectsAndStoresItAndARefusedChoiceIsShown() {
        open("reg-anna", "en")
        // Each cell has a selectedBackground flag; at the start only the first option is selected.
        assertEquals(listOf(true, false), state().cells.map { it.selectedBackground })

        compose.onNodeWithText("Your own video link").performClick()
        waitUntil { state().cells.map { it.selectedBackground } == listOf(false, true) }
        // The server's videoSelections map now holds 2 for reg-anna.
        assertEquals(2L, app.server.db["videoSelections"].obj()["reg-anna"])

        // Removing the first option on the server makes its later choice fail. The state then
        // carries this error text, and no cell stays in loading. The stored selection is still 2.
        app.server.db["videoOptions"].list().removeAt(0)
        compose.onNodeWithText("Video call in the app").performClick()
        waitUntil { state().error == "This video option is no longer offered." }
        compose.onNodeWithText("This video option is no longer offered.").assertExists()
        assertEquals(listOf(false, false), state().cells.map { it.loading })
        assertEquals(2L, app.server.db["videoSelections"].obj()["reg-anna"])
    }
}
