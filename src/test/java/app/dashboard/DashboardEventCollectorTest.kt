/*
 * Checks the dashboard model built by DashboardViewModel without any UI. sections() signs in,
 * loads UI copies first so labels resolve, and returns the section map from load(). Each test
 * reads the sections from the server's fixture, or from a copy edited in place before the call, to
 * check ordering, deduplication, dropped items, added items and how feedback is placed.
 */
package app.dashboard

import androidx.test.ext.junit.runners.AndroidJUnit4
import app.testing.TestApp
import dashboard.DashboardViewModel
import dashboard.DashboardViewModel.DashboardSection
import dashboard.DashboardViewModel.DashboardState
import kotlinx.coroutines.runBlocking
import model.ActionCard
import model.ActionType
import model.ProgramCard
import model.TimelineItem
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import server.obj
import server.objects

@RunWith(AndroidJUnit4::class)
class DashboardEventCollectorTest {
    private val app = TestApp()

    @After
    fun tearDown() = app.stop()

    /**
     * Runs load() on a blocking coroutine and keeps only the second half of its pair, the map from
     * section to state. Calling it again signs in and builds a fresh view model.
     */
    private fun sections(): Map<DashboardSection, DashboardState> {
        app.signIn()
        app.graph.uiCopiesProvider.load()
        return runBlocking { DashboardViewModel(app.graph).load().second }
    }

    @Test
    fun sortsDeduplicatesDropsAndAddsAsTheRulesSay() {
        // The two program cards come back sorted. The first is a completed virtual program; the
        // second keeps six distinct action types in the order shown.
        val events = sections().getValue(DashboardSection.EVENTS_LIST) as DashboardState.Events
        val cards = events.events.map { it as ProgramCard }
        assertEquals(listOf("Matchmaking Program", "Buyer Program"), cards.map { it.title })
        assertEquals("Virtual", cards[0].location)
        assertTrue(cards[0].completed)
        assertEquals(
            listOf(ActionType.MEETINGS, ActionType.MEETING_REQUESTS, ActionType.TABLETALK_REQUESTS, ActionType.ACTIVITIES, ActionType.REIMBURSEMENT_OPT_IN, ActionType.PROGRAM_TIMELINE),
            cards[1].actions.map { (it as ActionCard).action.id },
        )
        // The first timeline entry is the scheduling action added by the model, with an "In
        // progress" status. A header item follows it.
        val synthetic = cards[1].timeline.first() as TimelineItem.ActionItem
        assertEquals("Request more meetings", synthetic.title.uiLabel)
        assertEquals(ActionType.MEETING_SCHEDULING, synthetic.action?.id)
        assertEquals("In progress", synthetic.status?.uiLabel)
        assertEquals(TimelineItem.HeaderItem("Before the event", 16), cards[1].timeline[1])
        assertEquals("Nothing here yet. Please check back later and explore what is available.", events.emptyStateMessage)
        assertEquals("How was your day at the fair?", events.feedbackAction?.message?.uiLabel)

        // The explore tiles come from a second full load, so they reflect the same unchanged
        // server data.
        val explores = sections().getValue(DashboardSection.EXPLORE_LIST) as DashboardState.Explores
        assertEquals(
            listOf("Speakers", "Contacts", "All events", "Acme Logistics", "Floor plan", "Agenda"),
            explores.explores.map { (it as ActionCard).action.uiLabel },
        )
    }

    @Test
    fun feedbackAloneTakesTheEventsSlot() {
        // The dashboard fixture is edited in place: programs emptied and actions cut down to the
        // last one, the feedback action.
        val dashboard = app.server.db["events"].objects().first()["dashboard"].obj()
        dashboard["programs"] = mutableListOf<Any?>()
        dashboard["actions"] = mutableListOf<Any?>(dashboard["actions"].objects().last())
        val sections = sections()
        // With no programs, the feedback item alone fills the EVENTS_LIST section and no other
        // section appears.
        assertEquals(setOf(DashboardSection.EVENTS_LIST), sections.keys)
        assertEquals("Give feedback", (sections.getValue(DashboardSection.EVENTS_LIST) as DashboardState.FeedbackItem).action.buttonText?.uiLabel)
    }
}
