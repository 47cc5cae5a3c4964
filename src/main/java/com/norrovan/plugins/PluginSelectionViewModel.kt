/*
 * Holds the plugin-selection screen's state and republishes it as two LiveData streams, item rows
 * and panel state, after every change. initialize fetches tabs and the starting selection. load
 * then fetches the current tab's items with the query and applied filters, and publish rebuilds
 * both outputs from the private fields. The filter panel edits a pending set that replaces the
 * applied filters only on apply.
 */
package com.norrovan.plugins

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.events.ClickSubject
import app.inject.AppGraph
import app.selection.SelectionClick
import app.uiactions.FragmentActionEvent
import com.norrovan.plugins.SegmentedControlPluginSelection.Tab
import io.reactivex.rxjava3.core.Observable
import io.reactivex.rxjava3.disposables.CompositeDisposable
import io.reactivex.rxjava3.kotlin.plusAssign
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import model.SelectionItem
import java.io.IOException
import java.net.URLEncoder

data class FilterOption(val id: String, val name: String)
data class Plugin(val id: String, val name: String, val filters: List<FilterOption>)
data class PluginsPage(val plugins: List<Plugin>, val selection: List<Long>)
data class PluginItem(
    val id: Long, val type: String, val name: String, val imageUrl: String? = null, val level: String? = null, val company: String? = null, val hasNote: Boolean = false,
    val note: String? = null,
)

sealed class PluginState {
    data class ApiSuccess(val data: List<SelectionItem>?) : PluginState()
    data class ApiError(val message: String) : PluginState()
}

/** A search field's text; [filters] for the filter panel's. */
data class SearchEvent(val text: String, val filters: Boolean)

/** What the panels show besides the item list. */
data class SearchItem(
    val query: String, val filterQuery: String, val tabs: List<Tab>, val tab: Int, val selectedCount: String,
    val filtersOpen: Boolean, val filters: List<Pair<FilterOption, Boolean>>, val empty: Boolean, val closed: Boolean,
)

enum class PluginCopyKey { SELECTED_COUNT }

/**
 * Tabs (plugins) of organisations and participants to select, searched and filtered by the server;
 * apply stores the selection there and closes, cancel closes. A participant's note is edited in the note
 * dialog and kept at the server.
 */
class PluginSelectionViewModel(private val graph: AppGraph) : ViewModel() {
    private val state = MutableLiveData<PluginState>()
    private val search = MutableLiveData<SearchItem>()
    private val clicks = CompositeDisposable()
    private var plugins = emptyList<Plugin>()
    private var items = emptyList<PluginItem>()
    /**
     * The linked set keeps insertion order, so ids are posted on apply in the order they were
     * picked.
     */
    private val selected = linkedSetOf<Long>()
    private var tab = 0
    private var query = ""
    private var filterQuery = ""
    private var filters = emptySet<String>()
    private var pending = emptySet<String>()
    private var filtersOpen = false
    private var closed = false
    /**
     * load cancels this job so that a slower earlier response cannot overwrite the items of a
     * newer query or tab.
     */
    private var loading: Job? = null
    private val actions = ClickSubject<FragmentActionEvent>()

    fun pluginsState(): LiveData<PluginState> = state
    fun searchQuery(): LiveData<SearchItem> = search
    fun pluginAt(position: Int) = plugins.getOrNull(position)
    fun actions(): Observable<FragmentActionEvent> = actions

    fun initialize(selection: List<Long>?) {
        // A second call, such as after the view is recreated, only republishes the kept state and
        // ignores the passed selection.
        if (plugins.isNotEmpty()) return publish()
        call {
            val page = graph.api.get<PluginsPage>("plugins")
            plugins = page.plugins
            // Adds to selected rather than replacing it; a null argument falls back to the
            // server's stored selection.
            selected += selection ?: page.selection
            load()
        }
    }

    private fun load() {
        val plugin = plugins.getOrNull(tab) ?: return
        loading?.cancel()
        loading = call {
            // Only the query is URL-encoded and filter ids are joined with commas as they are, so
            // filters a and b with query "x y" end the path with q=x+y&filters=a,b.
            items = graph.api.get("plugins/${plugin.id}/items?q=${URLEncoder.encode(query, "UTF-8")}&filters=${filters.joinToString(",")}")
            publish()
        }
    }

    private fun call(block: suspend () -> Unit) = viewModelScope.launch {
        try {
            block()
        } catch (e: IOException) {
            state.value = PluginState.ApiError(e.message.orEmpty())
        }
    }

    private fun publish() {
        state.value = PluginState.ApiSuccess(items.map {
            val on = it.id in selected
            if (it.type == "org") SelectionItem.Org(it.name, it.imageUrl, on, it.level, on) else SelectionItem.Attendee(on, it.hasNote, it.name, it.company, it.imageUrl)
        })
        // Options are matched case-insensitively against filterQuery, and an empty query matches
        // all of them. Ticks reflect pending filters, not applied ones.
        val options = plugins.getOrNull(tab)?.filters.orEmpty().filter { it.name.contains(filterQuery, true) }
        search.value = SearchItem(
            query, filterQuery, plugins.map { Tab(it.name) }, tab, graph.uiCopiesProvider.getCopy(PluginCopyKey.SELECTED_COUNT, selected.size),
            filtersOpen, options.map { it to (it.id in pending) }, items.isEmpty(), closed,
        )
    }

    fun setClearAllClicks(source: Observable<Unit>) {
        clicks += source.subscribe { selected.clear(); publish() }
    }

    fun setApplyClicks(source: Observable<Unit>) {
        // The post runs inside call, so a failed save shows ApiError and leaves the screen open;
        // each click starts its own post.
        clicks += source.subscribe {
            call {
                graph.api.send<Map<String, Any?>>("POST", "plugins/selection", mapOf("ids" to selected.toList()))
                close()
            }
        }
    }

    fun setCancelClicks(source: Observable<Unit>) {
        clicks += source.subscribe { close() }
    }

    private fun close() {
        closed = true
        publish()
    }

    fun onSelectionClicked(click: SelectionClick) {
        val item = items.getOrNull(click.position) ?: return
        // A note click opens the note dialog with the item's note, or an empty one, and leaves the
        // selection alone. Any other click toggles the item, and a position out of range is
        // ignored.
        if (click is SelectionClick.Note) return actions.accept(FragmentActionEvent.Note(item.note.orEmpty()) { saveNote(item.id, it) })
        if (!selected.remove(item.id)) selected += item.id
        publish()
    }

    /** Sends the note, then lists the items again, so the row's icon follows what the server keeps. */
    private fun saveNote(id: Long, note: String) = call {
        graph.api.send<Map<String, String?>>("PUT", "plugins/items/$id/note", mapOf("note" to note))
        load()
    }

    fun selectTab(index: Int) {
        // Selecting the current tab again, or an index with no plugin, does nothing.
        if (index != tab) pluginAt(index)?.let(::onTabClicked)
    }

    fun onTabClicked(item: Plugin) {
        // Switching tabs clears the search text and the applied filters but keeps the selection.
        tab = plugins.indexOf(item)
        query = ""
        filters = emptySet()
        load()
    }

    fun onSearchEvent(event: SearchEvent) {
        // Unchanged text is ignored, so repeated watcher callbacks cause no extra fetch.
        // Filter-panel text only refilters locally, while item-search text refetches.
        if (event.filters && event.text != filterQuery) {
            filterQuery = event.text
            publish()
        } else if (!event.filters && event.text != query) {
            query = event.text
            load()
        }
    }

    /** Opens the filter panel with the applied filters, or closes it and drops its changes. */
    fun onFilterDialogClicked() {
        filtersOpen = !filtersOpen
        pending = filters
        filterQuery = ""
        publish()
    }

    fun onFilterToggled(id: String) {
        pending = if (id in pending) pending - id else pending + id
        publish()
    }

    fun onClearFiltersClicked() {
        pending = emptySet()
        publish()
    }

    fun onApplyFiltersClicked() {
        filters = pending
        filtersOpen = false
        load()
    }

    override fun onCleared() = clicks.dispose()
}
