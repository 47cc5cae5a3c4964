/*
 * Holds the scheduling screen's state and replaces it with each server answer. Loading, deleting
 * and choosing a video all go through call(), which turns an Answer into a fresh State and marks
 * the cell whose id equals selectedVideoId. On an IOException, call() keeps the old state, clears
 * the loading flags and sets the error.
 */
package scheduling

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.inject.AppGraph
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException

/** The user's scheduled meeting and the video options to hold it with. */
class SchedulingViewModel(graph: AppGraph) : ViewModel() {
    data class TopBarState(val dateString: String, val timeString: String, val addressString: String?, val isEditable: Boolean)

    data class State(val topBar: TopBarState? = null, val cells: List<VideoCellViewModel> = emptyList(), val error: String? = null)

    class Answer(val meeting: TopBarState?, val videoOptions: List<VideoOption>, val selectedVideoId: Long?)

    private val api = graph.api
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> get() = mutableState

    fun load() = call { api.get("scheduling") }

    fun onDeleteClicked() = call { api.send("DELETE", "scheduling/meeting", null) }

    fun onVideoClicked(cell: VideoCellViewModel) {
        // Every cell is marked as loading, not just the tapped one, while the choice is sent.
        mutableState.value = mutableState.value.run { copy(cells = cells.map { it.copy(loading = true) }) }
        call { api.send("POST", "scheduling/video/${cell.data.id}", null) }
    }

    private fun call(request: suspend () -> Answer) {
        viewModelScope.launch {
            mutableState.value = try {
                val answer = request()
                // The State is built fresh on success, so error returns to null and every loading
                // flag to false.
                State(answer.meeting, answer.videoOptions.map { VideoCellViewModel(it, it.id == answer.selectedVideoId, false) })
            } catch (e: IOException) {
                mutableState.value.run { copy(cells = cells.map { it.copy(loading = false) }, error = e.message) }
            }
        }
    }
}
