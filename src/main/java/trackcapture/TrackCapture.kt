package trackcapture

import android.util.Log
import androidx.fragment.app.Fragment

/** A screen's toolbar settings for the tracked screens; none of the present screens sets any. */
class TrackCaptureToolbarConfig

/** Records an analytics event of this screen in the log. */
fun Fragment.logEvent(name: String) {
    Log.i("TrackCapture", "$name: ${javaClass.simpleName}")
}
