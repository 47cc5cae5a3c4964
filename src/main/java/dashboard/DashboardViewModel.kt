/*
 * Loads the dashboard response from graph.api and turns it into a map from section to display
 * state through DashboardEventCollector. It also lets the screen change the selected event with a
 * POST.
 */
package dashboard

import androidx.core.os.bundleOf
import androidx.lifecycle.ViewModel
import app.dashboard.DashboardEventCollector
import app.inject.AppGraph
import com.norrovan.dashboard.data.DashboardEventResponse
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.flow.FlowCollector
import model.FeedbackAction
import model.ProgramStatusKind
import util.TimeFormatter

/** The dashboard of the registration's selected event, turned into its sections. */
open class DashboardViewModel(protected val graph: AppGraph) : ViewModel() {
    enum class DashboardSection { EVENTS_LIST, EXPLORE_LIST }

    /**
     * Each section maps to one of these states; only Events carries an emptyStateMessage.
     */
    sealed class DashboardState {
        class Events(val events: List<Any>, val emptyStateMessage: String, val feedbackAction: FeedbackAction?) : DashboardState()
        class Explores(val explores: List<Any>, val feedbackAction: FeedbackAction?) : DashboardState()
        class FeedbackItem(val action: FeedbackAction) : DashboardState()
    }

    val copiesProvider = graph.uiCopiesProvider
    val timeFormatter = TimeFormatter.formatter
    val timelineInfoIcon = R.drawable.ic_timeline_info
    /**
     * This is a getter, so the bundle is rebuilt and the ON_GOING copy looked up again on every
     * read.
     */
    val matchStringResource get() = bundleOf("stateStatus" to copiesProvider.getCopy(ProgramStatusKind.ON_GOING))

    suspend fun load(): Pair<DashboardEventResponse, Map<DashboardSection, DashboardState>> {
        val response = graph.api.get<DashboardEventResponse>("dashboard")
        var sections = emptyMap<DashboardSection, DashboardState>()
        // The FlowCollector replaces sections with each map it receives, so once emit returns, the
        // last map wins. If none was emitted, load returns an empty map.
        DashboardEventCollector(FlowCollector { sections = it }, this).emit(response)
        return response to sections
    }

    /** Makes [id] the event whose dashboard the server answers. */
    suspend fun selectEvent(id: String) {
        // The reply is typed as a map but not returned; callers only learn that the call finished
        // without throwing.
        graph.api.send<Map<String, Any?>>("POST", "events/$id/select", null)
    }
}
