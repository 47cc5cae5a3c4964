/*
 * Handles each incoming push message only while the app's data store reports notifications as
 * enabled. On Android O and later it first registers the default notification channel, and also a
 * chat channel when the message has a "sendbird" data key. It then requires the notification
 * permission and resolves a NotificationType from the message data. That type goes to
 * NotificationProcessor, which supplies a spec and builds the notification that is posted under
 * the spec's id. New push tokens go to DeviceTokenObserver on the IO dispatcher.
 */
package com.norrovan.notifications

import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.norrovan.navigation.NotificationType
import com.shoptalk.eu.mobile.R
import kotlinx.coroutines.Dispatchers
import javax.inject.Inject
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import app.datastore.AppDataStore
import logging.Logger

class AppFirebaseMessagingService : BaseMessagingService() {

    /**
     * Reading any of these injected fields before injection has run throws
     * UninitializedPropertyAccessException.
     */
    @Inject lateinit var processor: NotificationProcessor
    @Inject lateinit var tokenObserver: DeviceTokenObserver
    @Inject lateinit var appDataStore: AppDataStore

    override fun onMessageReceived(message: RemoteMessage) {
        // When notifications are disabled, the message is dropped entirely, before any channel is
        // created.
        if (appDataStore.isNotificationsEnabled()) {
            // Creating a channel whose id already exists only updates its name and description, so
            // running this on every message does not add channels.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).let {
                    val name = getString(R.string.default_notification_channel_name)
                    val descriptionText = getString(R.string.defailt_notification_channel_description)
                    NotificationChannelHelper.prepare()
                    it.createNotificationChannel(
                        NotificationChannelFactory.create(
                            getString(R.string.default_notification_channel_id),
                            name
                        )
                            .apply { description = descriptionText }
                    )
                }
            }
            if (message.data["sendbird"] != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).let {
                    val name = getString(R.string.chat_notification_channel_name)
                    val descriptionText = getString(R.string.chat_notification_channel_description)
                    NotificationChannelHelper.prepare()
                    it.createNotificationChannel(
                        NotificationChannelFactory.create(
                            getString(R.string.chat_notification_channel_id),
                            name
                        )
                            .apply { description = descriptionText }
                    )
                }
            }
            // Without the permission nothing is shown, and the only trace is a log line.
            if (ContextCompat.checkSelfPermission(processor.context, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                Logger.instance.log("NotificationProcessor", "permission is not granted")
            } else {
                // An explicit "type" wins over the "sendbird" key. Without "type", or with one that
                // is no NotificationType, a "sendbird" key maps to CHAT, and with neither the
                // message shows nothing.
                val type = message.data["type"]
                    ?.let { type -> NotificationType.values().firstOrNull { it.name == type } }
                    ?: if (message.data["sendbird"] != null) NotificationType.CHAT else null
                if (type != null) {
                    try {
                        // A null spec or a null built notification ends handling silently. An
                        // IllegalArgumentException from either call is printed, and the message is
                        // dropped.
                        val spec = processor.getNotificationSpec(type)
                        if (spec != null) {
                            val notification = processor.buildNotification(message, type, spec)
                            if (notification != null) {
                                // Posting with the spec's id replaces any notification still
                                // showing under that id.
                                NotificationManagerCompat.from(processor.context)
                                    .notify(spec.notificationId(), notification)
                            }
                        }
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    override fun onNewToken(token: String) {
        // Running in GlobalScope means the call is not cancelled when the service is destroyed.
        GlobalScope.launch(Dispatchers.IO) { tokenObserver(token) }
    }
}
