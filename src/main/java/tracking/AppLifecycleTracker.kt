package tracking

import appstate.AppState
import java.util.concurrent.atomic.AtomicReference

/** Whether the app is in the foreground; with [autoBackgroundDetection], a move to the background is dispatched. */
class AppLifecycleTracker(@JvmField val dispatcher: Dispatcher, @JvmField val autoBackgroundDetection: Boolean) {
    @JvmField val state = AtomicReference(AppState.FOREGROUND)

    fun interface Dispatcher {
        fun dispatch(event: Any)
    }
}

/** Dispatched when the app moves to the background. */
object BackgroundCallback
