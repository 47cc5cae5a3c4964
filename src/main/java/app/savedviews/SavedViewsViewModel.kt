/*
 * Loads the saved-views page and publishes it to listState as one flat list. Row taps and menu
 * results become server calls or routes emitted on closeClicks. Server calls run in viewModelScope
 * through call, which reports IO failures on that same relay. The list reloads on start, after a
 * delete, and whenever SavedViewEvents.changed fires.
 */
package app.savedviews

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.copies.UiCopyKey
import app.inject.AppGraph
import app.navigation.Route
import app.navigation.Screen
import app.uiactions.FragmentActionEvent
import app.uiactions.RouteEvent
import app.savedviews.copies.SavedViewsCopyKey
import app.savedviews.presentation.CreateSavedViewParcel
import com.jakewharton.rxrelay3.PublishRelay
import io.reactivex.rxjava3.core.Observable
import kotlinx.coroutines.launch
import com.norrovan.plugins.PluginSelectionParcel
import java.io.IOException

/**
 * The user's saved views and those shared with them: picking one applies its filters on the
 * server; new ones, renames and deletions go to the server and the list reloads.
 */
class SavedViewsViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * Carries both navigation routes and error events to the fragment's action UI.
     */
    private val actions = PublishRelay.create<FragmentActionEvent>()
    val closeClicks: Observable<FragmentActionEvent> = actions.hide()
    val listState = MutableLiveData<ListState>()
    val closeEvent = EventLiveData()
    private var parcel = SavedViewsParcel()
    /**
     * Taken from the last loaded page; it stays false until a load succeeds.
     */
    private var canShare = false
    /**
     * Subscribed at construction, so a save in the form reloads this list.
     */
    private val changes = SavedViewEvents.changed.subscribe { load() }

    fun start(parcel: SavedViewsParcel) {
        this.parcel = parcel
        load()
    }

    private fun copy(key: Any, vararg args: Any?) = graph.uiCopiesProvider.getCopy(key, *args)

    /**
     * Both headers are always present, even for an empty group. For example, views [A mine
     * selected, B shared, C mine] give [mine header, A, C, shared header, B, New] with scroll
     * position 1.
     */
    private fun load() = call {
        val page = graph.api.get<SavedViewsPage>("savedviews")
        canShare = page.canShare
        val (mine, shared) = page.views.partition { it.mine }
        val items = listOf(SavedViewsItem.Header(copy(SavedViewsCopyKey.MY_SAVED_VIEWS))) + mine +
            SavedViewsItem.Header(copy(SavedViewsCopyKey.SHARED_SAVED_VIEWS)) + shared + SavedViewsItem.New(copy(SavedViewsCopyKey.NEW_SAVED_VIEW))
        listState.value = ListState.Loaded(parcel.showFilters, items, items.indexOfFirst { it is SavedView && it.selected })
    }

    fun onFiltersClicked() = actions.accept(RouteEvent(Route(Screen.PLUGIN_SELECTION, PluginSelectionParcel(null))))

    fun onItemClicked(item: Any) {
        when (item) {
            is SavedViewsItem.New -> form(CreateSavedViewParcel(item.title, copy(UiCopyKey.SAVE), canShare = canShare))
            is SavedView -> call {
                // The screen closes only after the select call returns. An IOException leaves it
                // open and shows an error.
                graph.api.send<Map<String, Any?>>("POST", "savedviews/${item.id}/select", null)
                closeEvent.send()
            }
        }
    }

    /**
     * Passing the id makes the form a rename. Sharing is offered only for the user's own views,
     * and only when the account can share.
     */
    fun onEdit(view: SavedView) = form(
        CreateSavedViewParcel(copy(SavedViewsCopyKey.RENAME_SAVED_VIEW), copy(UiCopyKey.SAVE), view.id, view.name, view.description, view.shared, canShare && view.mine)
    )

    fun onDelete(view: SavedView) = call {
        graph.api.send<Map<String, Any?>>("DELETE", "savedviews/${view.id}", null)
        load()
    }

    private fun form(parcel: CreateSavedViewParcel) = actions.accept(RouteEvent(Route(Screen.CREATE_SAVED_VIEW, parcel)))

    /**
     * Only IOException is caught, reported with an empty message when it has none.
     */
    private fun call(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: IOException) {
            actions.accept(FragmentActionEvent.Error(e.message.orEmpty()))
        }
    }

    override fun onCleared() = changes.dispose()
}
