/*
 * Holds the whole agenda from the server and derives a state of day items plus the chosen day's
 * cards. publish rebuilds that state from the sessions, the chosen day and the set of expanded
 * (session id, part index) pairs, so expansion survives reloads. Star and note changes go through
 * call, which reloads the agenda after the request, whether it failed or not. Clicks index into
 * the current state, so their positions must come from the lists last published.
 */
package agenda

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.inject.AppGraph
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale

/** The event's agenda: a strip of its days and the session cards of the chosen day. */
class AgendaViewModel(graph: AppGraph) : ViewModel() {
    data class State(val days: List<AgendaDayItem>, val cards: List<CoreAgendaItem.Details>)

    /** A part whose note is to be edited. */
    data class NoteRequest(val sessionId: Long, val part: Int, val note: String)

    private val api = graph.api
    private var sessions = emptyList<AgendaSession>()
    /**
     * Null until a day is tapped, and publish then picks the first day.
     */
    private var day: String? = null
    /**
     * Keyed by session id and part index rather than by position, so a part stays expanded when
     * the day changes or the cards reorder.
     */
    private val expanded = mutableSetOf<Pair<Long, Int>>()
    private val mutableState = MutableStateFlow(State(emptyList(), emptyList()))
    val state: StateFlow<State> get() = mutableState
    val noteRequests = MutableSharedFlow<NoteRequest>(extraBufferCapacity = 1)

    fun start() = load()

    fun onDaySelected(position: Int) {
        // The position indexes the days last published.
        day = mutableState.value.days[position].day
        publish()
    }

    fun onClick(click: AgendaClick) {
        val card = mutableState.value.cards[click.position]
        when (click) {
            is AgendaClick.Star -> call { api.send<Map<String, Any>>("POST", "agenda/${card.id}/parts/${click.part}/star", null) }
            is AgendaClick.Note -> noteRequests.tryEmit(NoteRequest(card.id, click.part, card.parts[click.part].note))
            is AgendaClick.Details -> {
                val key = card.id to click.part
                // Toggles the part: remove returns false when the key is absent, and the key is
                // then added.
                if (!expanded.remove(key)) expanded += key
                publish()
            }
        }
    }

    fun saveNote(request: NoteRequest, note: String) =
        call { api.send<Map<String, Any>>("PUT", "agenda/${request.sessionId}/parts/${request.part}/note", mapOf("note" to note)) }

    private fun call(action: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                action()
            } catch (e: IOException) {
                Log.w("AgendaViewModel", "Agenda not changed", e)
            }
            // Reloads even after a failure, so the shown state follows the server.
            load()
        }
    }

    private fun load() {
        viewModelScope.launch {
            try {
                // On failure, the previous state stays on screen and the error is only logged.
                sessions = api.get("agenda")
                publish()
            } catch (e: IOException) {
                Log.w("AgendaViewModel", "Agenda not loaded", e)
            }
        }
    }

    private fun publish() {
        val days = sessions.map { it.day }.distinct()
        // If the chosen day no longer appears, the first day is used. With no sessions, selected
        // is null and both lists come out empty.
        val selected = day?.takeIf { it in days } ?: days.firstOrNull()
        mutableState.value = State(
            days.map { day(it, it == selected) },
            sessions.filter { it.day == selected }.map { session ->
                val parts = session.parts.mapIndexed { i, part -> part.copy(expanded = (session.id to i) in expanded) }
                CoreAgendaItem.Details(session.id, parts, session.start, session.end)
            },
        )
    }

    private fun day(day: String, selected: Boolean): AgendaDayItem {
        // Days must be in yyyy-MM-dd format. They are parsed in the US locale, while the display
        // texts use the device locale.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)!!
        fun text(pattern: String) = SimpleDateFormat(pattern, Locale.getDefault()).format(date)
        // The patterns give the day of the month, the short weekday name and the short month name.
        return AgendaDayItem(day, selected, text("d"), text("EEE"), text("MMM"))
    }
}
