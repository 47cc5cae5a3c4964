package app.contactlist.viewmodel

import gu.u_2
import o0.r3_2
import o0.u1_2

private suspend fun SetupDataStreamCoroutine(
    isChatEnabled: Boolean,
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: r3_2<ContactListData<ContactListContent<Any?>>?>,
    uiState: u1_2<Any?>
) {
    // Nothing happens until data has loaded; a null value leaves the current UI state unchanged.
    dataFlowState.value?.let { dataState ->
        sw.a_2.a.a("isChatEnabled $isChatEnabled")
        // Every contact is paired with the same data state snapshot.
        val initialItems = bv.x_2.k(u_2.X(dataState.content.contacts())) { contact -> contact to dataState }
        val uiContent = viewModel.buildListItems(initialItems, dataState, viewModel.listSettings(), isChatEnabled)

        val contentItems = bv.x_2.t(uiContent)
        // No items left to show: fall back to the empty state
        val newState =
            if (contentItems.isEmpty()) viewModel.emptyUiState(dataState)
            else viewModel.contentUiState(contentItems, dataState)

        // The view model is told about the new state before it is published to uiState.
        viewModel.onUiStateUpdated(newState)

        uiState.value = newState
    }
}
