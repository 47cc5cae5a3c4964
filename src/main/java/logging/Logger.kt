/*
 * Writes messages to Android's info log, under a given tag or the fixed tag App.
 */
package logging

import android.util.Log

/** The app's log. */
class Logger {
    fun log(tag: String, message: String) {
        Log.i(tag, message)
    }

    companion object {
        val instance = Logger()

        @JvmStatic fun log(message: String) = instance.log("App", message)
    }
}
