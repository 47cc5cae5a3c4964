/*
 * Runs the network data job for one stream event and turns its failures into an error UI state.
 * The job runs inside its own coroutine scope. Any other exception is printed, turned into a
 * message through the UI copies provider, and handed to the view model before the UI state flow is
 * set.
 */
package app.contactlist.viewmodel

import errors.ErrorInfo
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow

internal suspend fun SetupNetworkDataJobCoroutine(
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    dataFlowState: MutableStateFlow<ContactListData<ContactListContent<Any?>>?>,
    event: DataStreamEvent,
    uiState: MutableStateFlow<Any?>
) {
    try {
        // The scope waits for any children the job launches and rethrows their failure here.
        coroutineScope {
            NetworkDataJobCoroutine(
                dataFlowState,
                viewModel,
                event,
            )
        }
    } catch (ex: Exception) {
        // On the JVM the coroutines cancellation exception is this same class, so coroutine
        // cancellation lands here too.
        if (ex is CancellationException) {
            // ok to ignore
        } else {
            ex.printStackTrace()
            val newState =
                viewModel.errorUiState(
                    ErrorInfo.from(viewModel.uiDependencies().uiCopiesProvider, ex).message
                )

            viewModel.onUiStateUpdated(newState)

            uiState.value = newState
        }
    }
}
