/*
 * Turns a push message into a notification whose tap reopens MainActivity with the type name, and
 * hands the message data to visible screens that listen for that type. Lifecycle callbacks
 * registered at construction track the resumed activity, and listeners are looked up in it.
 * Callers get a spec from getNotificationSpec and pass it to buildNotification.
 */
package com.norrovan.notifications

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import app.MainActivity
import com.google.firebase.messaging.RemoteMessage
import com.norrovan.navigation.NotificationType
import com.shoptalk.eu.mobile.R
import com.norrovan.notifications.NotificationListener

/** Where a type's notification goes: its channel, and its id (a later one of the same spec replaces it). */
class NotificationSpec(@StringRes val channelId: Int, private val id: Int) {
    fun notificationId() = id
}

/**
 * Turns push messages into notifications whose tap opens MainActivity with the type, and hands each
 * message to the shown screens that listen for its type.
 */
class NotificationProcessor(val context: Context) {
    /**
     * Set when an activity resumes and cleared only when that same activity pauses, so it is null
     * while no FragmentActivity is in the foreground, and listener delivery is skipped then.
     */
    private var shown: FragmentActivity? = null

    init {
        (context.applicationContext as Application).registerActivityLifecycleCallbacks(ShownActivityTracker())
    }

    /**
     * CHAT gets its own channel and every other type the default one. The id is the ordinal plus
     * one, so CHAT gets 1 and SCHEDULE_TIME_SESSION gets 2; it also serves as the PendingIntent
     * request code.
     */
    fun getNotificationSpec(type: NotificationType): NotificationSpec? = NotificationSpec(
        if (type == NotificationType.CHAT) R.string.chat_notification_channel_id else R.string.default_notification_channel_id,
        type.ordinal + 1
    )

    fun buildNotification(message: RemoteMessage, type: NotificationType, spec: NotificationSpec): Notification? {
        // Posted to the main thread, where the fragment managers are read; delivery is a side
        // effect of building and happens before the notification exists.
        ContextCompat.getMainExecutor(context).execute { notifyListeners(type, message.data) }
        val intent = Intent(context, MainActivity::class.java)
            .putExtra(NotificationType.EXTRA, type.name)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Android 12 and later require an explicit mutability flag, and UPDATE_CURRENT refreshes
        // the extras of a pending intent already held under the same request code.
        val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        return NotificationCompat.Builder(context, context.getString(spec.channelId))
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(message.notification?.title ?: message.data["title"])
            .setContentText(message.notification?.body ?: message.data["body"] ?: message.data["message"])
            .setContentIntent(PendingIntent.getActivity(context, spec.notificationId(), intent, flags))
            .setAutoCancel(true)
            .build()
    }

    private fun notifyListeners(type: NotificationType, meta: Map<*, *>) {
        val activity = shown ?: return
        listeners(activity.supportFragmentManager)
            .filter { type in it.notificationTypes }
            .forEach { it.onNotification(type, meta) }
    }

    /**
     * Recurses into child fragment managers of visible fragments only, so listeners nested under a
     * hidden fragment are skipped.
     */
    private fun listeners(manager: FragmentManager): List<NotificationListener> =
        manager.fragments.filter { it.isVisible }
            .flatMap { listOfNotNull(it as? NotificationListener) + listeners(it.childFragmentManager) }

    private inner class ShownActivityTracker : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            shown = activity as? FragmentActivity
        }

        override fun onActivityPaused(activity: Activity) {
            if (shown === activity) shown = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityStarted(activity: Activity) = Unit
        override fun onActivityStopped(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
        override fun onActivityDestroyed(activity: Activity) = Unit
    }
}
