/*
 * Holds the value types the request listing works with: a StateUpdate snapshot of the rows plus
 * the accept-all bar, colleague toggle, filter badge and counter, and the UiState variants that
 * wrap it for a first load, a pull-to-refresh, an empty result or a failure. toDataSource reduces
 * a snapshot to just its rows.
 */
package app.acceptreject

import app.items.ParticipantItem
import app.ui.ErrorState

object AcceptRejectState {
    /**
     * Records which accept-all button asked for confirmation; the view model sends WITH_COLLEAGUE
     * as a true withColleagues flag when the user confirms.
     */
    enum class ConfirmationType { WITHOUT_COLLEAGUE, WITH_COLLEAGUE }

    enum class ActionableState { AcceptAllEnabled, AcceptAllDisabled, WithoutColleagueAction }

    data class ActionableToggle(val label: AcceptRejectCopyKey)

    /**
     * total counts every loaded request and pending only those with status PENDING; the view model
     * leaves the whole value null when nothing is loaded.
     */
    data class PendingCounts(val total: Int, val pending: Int)

    /** What the listing shows besides its rows: the accept-all bar, the filter badge, the counter. */
    data class StateUpdate(
        val items: List<ParticipantItem>,
        val acceptAllState: ActionableState,
        val actionableToggle: ActionableToggle?,
        val filterCount: Int,
        val pendingCounts: PendingCounts?,
    )
}

/**
 * The error is always null here, so only the rows carry over.
 */
fun AcceptRejectState.StateUpdate.toDataSource(): DataSource = DataSource.Data(items, null)

sealed class DataSource {
    data class Data(val list: List<ParticipantItem>, val error: String?) : DataSource()
}

object AcceptRejectListingState {
    /**
     * Each Refresh-prefixed variant mirrors its counterpart for a pull-to-refresh result, so the
     * screen can tell it apart from a first load.
     */
    sealed class UiState {
        object Init : UiState()
        object Loading : UiState()
        data class Load(val state: AcceptRejectState.StateUpdate) : UiState()
        data class Refresh(val state: AcceptRejectState.StateUpdate) : UiState()
        data class Empty(val list: List<ParticipantItem>, val error: String?, val state: AcceptRejectState.StateUpdate?) : UiState()
        data class RefreshWithEmpty(val list: List<ParticipantItem>, val error: String?, val state: AcceptRejectState.StateUpdate?) : UiState()
        data class Error(
            val list: List<ParticipantItem>,
            val error: String?,
            val state: AcceptRejectState.StateUpdate?,
            val errorState: ErrorState?,
        ) : UiState()
        data class RefreshWithError(
            val list: List<ParticipantItem>,
            val error: String?,
            val state: AcceptRejectState.StateUpdate?,
            val errorState: ErrorState?,
        ) : UiState()
    }
}
