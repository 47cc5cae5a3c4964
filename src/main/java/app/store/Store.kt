/*
 * Opens this package's store page through the market scheme, and falls back to the Play Store web
 * address when no activity handles that scheme.
 */
package app.store

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri

/** The app store: an update opens the app's store page. */
class Store : UpdateListener {
    override fun onUpdate(activity: Activity) {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
