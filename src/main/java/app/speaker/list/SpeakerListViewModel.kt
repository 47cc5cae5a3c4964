/*
 * Keeps the speakers and the selected page in two state flows and combines them into one Content
 * state. That state first appears once the list has loaded, then again on each page change. start
 * loads at most once while loading succeeds, and a failed load clears the guard so that a later
 * start tries again.
 */
package app.speaker.list

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.agenda.AgendaTabItem
import app.inject.AppGraph
import app.speaker.Speaker
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The speaker carousel: the server's speakers and the page shown, with a tab per speaker. */
class SpeakerListViewModel(private val graph: AppGraph) : ViewModel() {
    private val speakers = MutableStateFlow<List<Speaker>?>(null)
    private val position = MutableStateFlow(0)
    private var started = false

    /**
     * For 3 speakers at page 1, hasNext and hasPrevious are both true and the second tab is
     * selected; at page 2, hasNext is false.
     */
    val state: Flow<State> = combine(speakers.filterNotNull(), position) { list, at ->
        State.Content(list, at, (at < list.lastIndex), (at > 0), list.mapIndexed { i, speaker -> AgendaTabItem(speaker.name, i == at) })
    }

    /** Loads the speakers once, opening at [position]. */
    fun start(position: Int) {
        if (started) return
        started = true
        this.position.value = position
        viewModelScope.launch {
            try {
                speakers.value = graph.api.get<List<Speaker>>("speakers")
            } catch (e: IOException) {
                started = false
            }
        }
    }

    fun onPageSelected(position: Int) {
        this.position.value = position
    }

    sealed class State {
        data class Content(
            val speakers: List<Speaker>,
            val currentPosition: Int,
            val hasNext: Boolean,
            val hasPrevious: Boolean,
            val tabs: List<AgendaTabItem>,
        ) : State()
    }
}
