package app.uiactions

/** What a view model asks its screen to show: progress, a message, or an error with an action. */
sealed class FragmentActionEvent {
    data class Loading(val visible: Boolean) : FragmentActionEvent()
    data class Message(val text: CharSequence) : FragmentActionEvent()
    data class Error(val message: CharSequence, val actionText: String? = null, val action: (() -> Unit)? = null) : FragmentActionEvent()
}
