/*
 * Supplies the hooks of the shared contact-list type so that the streaming code can load a share's
 * contacts and notes and produce UiState values. Init starts StreamDataResultCoroutine with this
 * view model, the data state and uiState, which the fragment observes. loadContent fetches the
 * contacts and records the share id that shareId() later reports. buildListItems attaches each
 * contact's notes and sorts by name, and retry pushes an event for the stream to reload.
 */
package app.contactlist

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.contactlist.viewmodel.ContactListContent
import app.contactlist.viewmodel.ContactListData
import app.contactlist.viewmodel.DataStreamEvent
import app.contactlist.viewmodel.MyContactListViewModelType
import app.contactlist.viewmodel.StreamDataResultCoroutine
import app.inject.AppGraph
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/** The contacts of a share with their notes; loads on start and on each retry. */
class ContactListViewModel(private val graph: AppGraph, private val args: ContactListArgs?) : ViewModel(),
    MyContactListViewModelType<Any?, Any?, ContactListContent<Any?>> {
    sealed class UiState {
        data class Content(val items: List<ContactItem>) : UiState()
        object Empty : UiState()
        data class Error(val message: String) : UiState()
    }

    data class ContactItem(val name: String, val notes: List<String>)

    class Factory(private val graph: AppGraph) {
        fun create(args: ContactListArgs?) = ContactListViewModel(graph, args)
    }

    private val repository = ContactRepository(graph.api)
    /**
     * Holds one retry, so tryEmit does not suspend; a retry emitted while nothing collects is
     * lost.
     */
    private val events = MutableSharedFlow<DataStreamEvent>(extraBufferCapacity = 1)
    private val dataFlowState = MutableStateFlow<ContactListData<ContactListContent<Any?>>?>(null)
    /**
     * Starts from the args and is replaced by the server's share id after each load.
     */
    private var shareId = args?.shareId

    /** Null until the first load ends, then a [UiState]. */
    val uiState = MutableStateFlow<Any?>(null)

    init {
        viewModelScope.launch { StreamDataResultCoroutine(this@ContactListViewModel, dataFlowState, uiState) }
    }

    fun retry() {
        events.tryEmit(DataStreamEvent.Retry)
    }

    override fun contactRepository() = repository

    /**
     * Throws if called before the args or a load have supplied an id.
     */
    override fun shareId() = shareId!!

    /**
     * Always requests the args' share (null means the user's own), then records the share id the
     * server answered with.
     */
    override suspend fun loadContent(): ContactListContent<Any?> =
        repository.getContacts(args?.shareId).also { shareId = it.shareId }

    override fun dataStreamEvents() = events

    /**
     * Items must be ContactItem or the cast fails.
     */
    override fun listSettings(): Comparator<Any?> = compareBy { (it as ContactItem).name }

    /**
     * A contact keeps only the notes whose entityId equals its id: contact "7" keeps notes with
     * entityId "7", and a contact with none gets an empty list.
     */
    override fun buildListItems(
        contacts: Sequence<Pair<Any?, ContactListData<ContactListContent<Any?>>>>,
        data: ContactListData<ContactListContent<Any?>>,
        settings: Comparator<in Any?>,
        isChatEnabled: Boolean
    ): Sequence<Any?> = contacts.map { (contact, data) ->
        (contact as Contact).let { c -> ContactItem(c.name, data.notes.filter { it.entityId == c.id }.map { it.text }) }
    }.sortedWith(settings)

    override fun emptyUiState(data: ContactListData<ContactListContent<Any?>>) = UiState.Empty

    override fun contentUiState(items: List<Any?>, data: ContactListData<ContactListContent<Any?>>) =
        UiState.Content(items.map { it as ContactItem })

    override fun errorUiState(message: String) = UiState.Error(message)

    /**
     * Nothing extra happens after a state change.
     */
    override fun onUiStateUpdated(state: Any?) = Unit

    override fun uiDependencies() = graph
}
