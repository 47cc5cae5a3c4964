package app.ui

/** An error that a screen shows in its ErrorView. */
data class ErrorState(val message: String)
