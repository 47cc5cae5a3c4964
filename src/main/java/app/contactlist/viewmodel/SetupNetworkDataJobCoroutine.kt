package app.contactlist.viewmodel

import ag.ErrorInfo
import java.util.concurrent.CancellationException
import o0.h2_2
import o0.u1_2

private suspend fun SetupNetworkDataJobCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: h2_2<ContactListData<ContactListContent<Any?>>?>,
    networkDataJob: DataStreamEvent,
    uiState: u1_2<Any?>
) {
    try {
        ev.g0_2.c {
            NetworkDataJobCoroutine(
                dataFlowState,
                viewModel,
                networkDataJob,
            )
        }
    } catch (ex: Exception) {
        // A cancelled job ends quietly, so cancellation never shows an error state.
        if (ex is CancellationException) {
            // ok to ignore
        } else {
            ex.printStackTrace()
            // Any other failure replaces the UI with an error message built from the exception.
            val newState =
                viewModel.errorUiState(
                    ErrorInfo.from(viewModel.uiDependencies().uiCopiesProvider, ex).message
                )

            viewModel.onUiStateUpdated(newState)

            uiState.value = newState
        }
    }
}
