package errors

import app.copies.UiCopiesProvider
import app.network.ApiException

/** A failure as the user sees it: the server's message, else the generic error copy. */
class ErrorInfo(val message: String) {
    companion object {
        fun from(copies: UiCopiesProvider, error: Throwable) =
            ErrorInfo((error as? ApiException)?.message ?: copies.getCopy("GENERIC_ERROR"))
    }
}
