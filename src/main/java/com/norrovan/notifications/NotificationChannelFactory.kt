/*
 * Builds a notification channel with default importance for a given id and name; it takes effect
 * only once registered with NotificationManager.
 */
package com.norrovan.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/** Makes the app's notification channels (API 26+). */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannelFactory {
    fun create(id: String, name: CharSequence): NotificationChannel =
        NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT)
}
