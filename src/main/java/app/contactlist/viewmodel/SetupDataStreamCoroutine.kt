/*
 * Builds a UI state from the latest contact data snapshot and publishes it. Each contact is paired
 * with the snapshot and turned into list items using the list settings and chat flag. The items
 * then become an empty or a content state, and the view model is notified before the state flow is
 * written.
 */
package app.contactlist.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

internal suspend fun SetupDataStreamCoroutine(
    isChatEnabled: Boolean,
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: StateFlow<ContactListData<ContactListContent<Any?>>?>,
    uiState: MutableStateFlow<Any?>
) {
    // Does nothing while no snapshot has arrived yet, leaving the UI state unchanged.
    dataFlowState.value?.let { dataState ->
        logging.Logger.instance.log("ContactList", "isChatEnabled $isChatEnabled")
        val initialItems = dataState.content.contacts().asSequence().map { contact -> contact to dataState }
        val uiContent = viewModel.buildListItems(initialItems, dataState, viewModel.listSettings(), isChatEnabled)

        // Materialized once so the emptiness check and the content state use the same items.
        val contentItems = uiContent.toList()
        // No items left to show: fall back to the empty state
        val newState =
            if (contentItems.isEmpty()) viewModel.emptyUiState(dataState)
            else viewModel.contentUiState(contentItems, dataState)

        viewModel.onUiStateUpdated(newState)

        uiState.value = newState
    }
}
