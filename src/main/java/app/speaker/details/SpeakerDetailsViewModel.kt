/*
 * setArgs starts a load once for each new set of arguments. The load fetches the speaker, keeps it
 * for the later actions, and publishes both the page state and the bookmark state. Bookmark and
 * note actions do nothing until a speaker has loaded. Their server replies update the bookmark
 * state, and their failures go to the actions stream as errors. Session taps and the note dialog
 * also reach the screen through the actions subject, and social-link taps through a flow of URLs.
 */
package app.speaker.details

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.events.ClickSubject
import app.inject.AppGraph
import app.network.ApiException
import app.speaker.Speaker
import app.speaker.SpeakerDetailsArgs
import app.navigation.Route
import app.navigation.Screen
import app.uiactions.FragmentActionEvent
import app.uiactions.RouteEvent
import io.reactivex.rxjava3.core.Observable
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The speaker details: loads the speaker of the arguments, bookmarks it and keeps the user's note on it at
 * the server; a session opens the agenda.
 */
class SpeakerDetailsViewModel(private val graph: AppGraph) : ViewModel() {
    /**
     * Starts in Loading, so a collector sees progress until the first load ends.
     */
    private val state = MutableStateFlow<SpeakerDetailsState.ViewState>(SpeakerDetailsState.ViewState.Loading)
    private val bookmark = MutableStateFlow<SpeakerDetailsState.BookmarkState?>(null)
    /**
     * The one-slot buffer lets tryEmit from a click succeed while a collector is busy; with no
     * collector at all, the URL is dropped.
     */
    private val urls = MutableSharedFlow<String>(extraBufferCapacity = 1)
    private val actions = ClickSubject<FragmentActionEvent>()
    private var args: SpeakerDetailsArgs? = null
    private var speaker: Speaker? = null

    fun speakerState(): Flow<SpeakerDetailsState.ViewState> = state

    fun bookmarkState(): Flow<SpeakerDetailsState.BookmarkState?> = bookmark

    fun urlEvents(): Flow<String> = urls

    fun actions(): Observable<FragmentActionEvent> = actions

    fun setArgs(args: SpeakerDetailsArgs) {
        // Equal arguments skip the reload, so the current state and speaker stay.
        if (this.args == args) return
        this.args = args
        load()
    }

    fun retry() = load()

    private fun load() {
        state.value = SpeakerDetailsState.ViewState.Loading
        viewModelScope.launch {
            state.value = try {
                // setArgs must have run first, because args!! throws on null.
                val found = graph.api.get<Speaker>("speakers/${args!!.speakerId}")
                speaker = found
                // hasNotes is true only for a non-empty note, and neither icon animates on a load.
                bookmark.value = SpeakerDetailsState.BookmarkState(found.bookmarked, false, !found.note.isNullOrEmpty(), false)
                with(found) {
                    // firstName is the text before the first space, so "Ada Lovelace" gives "Ada";
                    // a name without a space is kept whole.
                    SpeakerDetailsState.ViewState.Content(imageUrl, name, designation, company, links, description, name.substringBefore(' '), sessions)
                }
            } catch (e: IOException) {
                // A 404 ApiException means no such speaker and shows Empty; any other IOException
                // shows Error with its message, or an empty one.
                if (e is ApiException && e.code == 404) SpeakerDetailsState.ViewState.Empty else SpeakerDetailsState.ViewState.Error(e.message.orEmpty())
            }
        }
    }

    fun onFavouriteClicked() {
        val id = speaker?.id ?: return
        viewModelScope.launch {
            try {
                val answer = graph.api.send<Map<String, Boolean>>("POST", "speakers/$id/bookmark", null)
                // The icon takes the server's bookmarked value instead of flipping locally; only
                // the bookmark animates, and the notes flag keeps following the stored note.
                bookmark.value = SpeakerDetailsState.BookmarkState(answer.getValue("bookmarked"), true, !speaker?.note.isNullOrEmpty(), false)
            } catch (e: IOException) {
                actions.accept(FragmentActionEvent.Error(e.message.orEmpty()))
            }
        }
    }

    fun onNotesClicked() {
        val found = speaker ?: return
        // saveNote becomes the dialog's save callback, and a missing note opens as an empty
        // string.
        actions.accept(FragmentActionEvent.Note(found.note.orEmpty(), ::saveNote))
    }

    /** Sends the note; the icon follows what the server keeps, animated when that changes. */
    private fun saveNote(note: String) {
        val id = speaker?.id ?: return
        viewModelScope.launch {
            try {
                val kept = graph.api.send<Map<String, String?>>("PUT", "speakers/$id/note", mapOf("note" to note))["note"]
                speaker = speaker?.copy(note = kept)
                val hasNotes = !kept.isNullOrEmpty()
                // animateNotes is true only when the icon changes: a first note added to none
                // gives true, and an edit of an existing note gives false.
                bookmark.value = bookmark.value?.copy(animateBookmark = false, hasNotes = hasNotes, animateNotes = hasNotes != bookmark.value?.hasNotes)
            } catch (e: IOException) {
                actions.accept(FragmentActionEvent.Error(e.message.orEmpty()))
            }
        }
    }

    fun onSessionClicked(position: Int) = actions.accept(RouteEvent(Route(Screen.AGENDA)))

    fun onSocialMediaUrlClicked() {
        speaker?.links?.let { urls.tryEmit(it) }
    }
}

/** Loads the speaker again after an error. */
class RetryClickListener(private val fragment: SpeakerDetailsFragment) : () -> Unit {
    /**
     * Reruns the load of the fragment's view model with its current arguments.
     */
    override fun invoke() = fragment.viewModelLazy(SpeakerDetailsViewModel::class.java).value.retry()
}
