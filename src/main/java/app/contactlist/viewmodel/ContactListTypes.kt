package app.contactlist.viewmodel

import app.contactlist.ContactRepository
import app.contactlist.Note
import app.inject.AppGraph
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** A contact-list view model with UI states [S], list items [I] and loaded content [C]. */
interface MyContactListViewModelType<S, I, C> {
    fun contactRepository(): ContactRepository
    fun shareId(): String
    suspend fun loadContent(): C
    fun dataStreamEvents(): Flow<DataStreamEvent>
    fun listSettings(): Comparator<in I>
    fun buildListItems(
        contacts: Sequence<Pair<Any?, ContactListData<C>>>,
        data: ContactListData<C>,
        settings: Comparator<in I>,
        isChatEnabled: Boolean
    ): Sequence<I>
    fun emptyUiState(data: ContactListData<C>): S
    fun contentUiState(items: List<I>, data: ContactListData<C>): S
    fun errorUiState(message: String): S
    fun onUiStateUpdated(state: S)
    fun uiDependencies(): AppGraph
}

interface ContactListContent<out T> {
    fun contacts(): Iterable<T>
}

/** One load's result; a new instance per load. */
class ContactListData<C>(val content: C, val notes: List<Note>)

/** What makes the list load: the start, and each retry. */
sealed class DataStreamEvent {
    object Initial : DataStreamEvent()
    object Retry : DataStreamEvent()
}

/** Loads the list for each event, cancelling the load that the event before started. */
internal class StreamDataResultCollector(
    private val viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    private val dataFlowState: MutableStateFlow<ContactListData<ContactListContent<Any?>>?>,
    private val uiState: MutableStateFlow<Any?>,
    private val loadJob: AtomicReference<Job?>
) : FlowCollector<DataStreamEvent> {
    override suspend fun emit(value: DataStreamEvent) {
        loadJob.get()?.cancel()
        loadJob.set(CoroutineScope(currentCoroutineContext()).launch {
            SetupNetworkDataJobCoroutine(viewModel, dataFlowState, value, uiState)
            // The app has no chat.
            SetupDataStreamCoroutine(false, viewModel, dataFlowState, uiState)
        })
    }
}

/** Loads the content, then the notes of its contacts; the state stays empty until both are in. */
internal suspend fun NetworkDataJobCoroutine(
    dataFlowState: MutableStateFlow<ContactListData<ContactListContent<Any?>>?>,
    viewModel: MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>>,
    @Suppress("UNUSED_PARAMETER") event: DataStreamEvent
) {
    dataFlowState.value = null
    val content = viewModel.loadContent()
    dataFlowState.value = ContactListData(content, NotesDeferredCoroutine(viewModel))
}
