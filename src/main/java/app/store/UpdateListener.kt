package app.store

import android.app.Activity

/** Takes the user to where the app is updated. */
interface UpdateListener {
    fun onUpdate(activity: Activity)
}
