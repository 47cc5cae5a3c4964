package app.contactlist.viewmodel

import o0.h2_2
import o0.u1_2

/**
 * Suspends while collecting the view model's data stream events, passing each to
 * StreamDataResultCollector.
 */
private suspend fun StreamDataResultCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: h2_2<ContactListData<ContactListContent<Any?>>?>,
    uiState: u1_2<Any?>
) {
    val channel = uu.y_2<Any?>()
    val dataStreamCoroutine = viewModel.dataStreamEvents()
    // Emits the initial event before the stream's own values
    hv.q_2({ StateCollectorCoroutine(this) }, dataStreamCoroutine)
        .b(StreamDataResultCollector(viewModel, dataFlowState, uiState, channel))
}
