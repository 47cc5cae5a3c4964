package app.dashboard

import app.model.DashboardItem
import model.ActionCard
import model.FeedbackAction

/** What the dashboard screen shows: a loading, an empty or a content state of the selected tab. */
interface DashboardViewModel {
    sealed class UiState {
        object Loading : UiState()
        data class Empty(val message: CharSequence) : UiState()
        data class Content(val state: DashboardState, val tabs: List<DashboardUiModel.TabItem>) : UiState()
    }

    sealed class DashboardState(val feedback: FeedbackAction?) {
        class Actions(val items: List<DashboardItem>, val emptyMessage: CharSequence, feedback: FeedbackAction?) : DashboardState(feedback)
        class Explore(val items: List<ActionCard>, feedback: FeedbackAction?) : DashboardState(feedback)
        class Hidden(feedback: FeedbackAction?) : DashboardState(feedback)
    }
}
