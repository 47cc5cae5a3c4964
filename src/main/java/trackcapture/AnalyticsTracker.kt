package trackcapture

import android.util.Log

/** Records analytics events in the log; no analytics service is joined. */
object AnalyticsTracker {
    fun track(event: String, params: MutableMap<String, Any>) {
        Log.i("Analytics", "$event $params")
    }
}
