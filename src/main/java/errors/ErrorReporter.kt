package errors

import android.util.Log

/** Reports errors that are caught and not shown. */
object ErrorReporter {
    @JvmStatic fun report(e: Exception) {
        Log.e("ErrorReporter", e.message, e)
    }
}
