package app.contactlist.viewmodel

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onStart

/**
 * Suspends while collecting the view model's data stream events, passing each to
 * StreamDataResultCollector.
 */
internal suspend fun StreamDataResultCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: MutableStateFlow<ContactListData<ContactListContent<Any?>>?>,
    uiState: MutableStateFlow<Any?>
) {
    val channel = java.util.concurrent.atomic.AtomicReference<kotlinx.coroutines.Job?>()
    val dataStreamCoroutine = viewModel.dataStreamEvents()
    // Emits the initial event before the stream's own values
    dataStreamCoroutine.onStart { StateCollectorCoroutine(this) }
        .collect(StreamDataResultCollector(viewModel, dataFlowState, uiState, channel))
}
