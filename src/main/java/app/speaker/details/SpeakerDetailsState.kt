/*
 * Splits the speaker details screen into two states: the page is loading, content, empty or an
 * error, and separately the bookmark and note icons carry flags saying whether each change
 * animates.
 */
package app.speaker.details

import app.speaker.Session

/** What the speaker details screen shows. */
object SpeakerDetailsState {
    sealed class ViewState {
        data class Content(
            val imageUrl: String?,
            val name: String,
            val designation: String?,
            val organisation: String?,
            val socialMediaUrl: String?,
            val description: String?,
            val firstName: String,
            val sessions: List<Session>,
        ) : ViewState()

        object Loading : ViewState()

        object Empty : ViewState()

        data class Error(val message: String) : ViewState()
    }

    /**
     * A load sets both animate flags false, and a tap sets the flag of the icon it changes.
     */
    data class BookmarkState(val isBookmarked: Boolean, val animateBookmark: Boolean, val hasNotes: Boolean, val animateNotes: Boolean)
}
