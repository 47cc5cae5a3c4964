/*
 * Collects the view model's data stream events, with an initial event first. Each event goes to
 * one collector that shares the data and UI state flows and a job reference.
 */
package app.contactlist.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart

internal suspend fun StreamDataResultCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: MutableStateFlow<ContactListData<ContactListContent<Any?>>?>,
    uiState: MutableStateFlow<Any?>
) {
    // Starts empty, and one instance is given to the collector, so a job stored while handling one
    // event is still there for the next.
    val loadJob = java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>()
    // Emits the initial event before the stream's own values
    viewModel.dataStreamEvents().onStart { StateCollectorCoroutine(this) }
        .collect(StreamDataResultCollector(viewModel, dataFlowState, uiState, loadJob))
}
