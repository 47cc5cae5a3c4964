package app.uiactions

/**
 * What a view model asks its screen to show: progress, a message, an error with an action, or the note
 * dialog with a note, whose Save hands the edited note to [Note.onSave].
 */
sealed class FragmentActionEvent {
    data class Loading(val visible: Boolean) : FragmentActionEvent()
    data class Message(val text: CharSequence) : FragmentActionEvent()
    data class Error(val message: CharSequence, val actionText: String? = null, val action: (() -> Unit)? = null) : FragmentActionEvent()
    data class Note(val note: String, val onSave: (String) -> Unit) : FragmentActionEvent()
}
