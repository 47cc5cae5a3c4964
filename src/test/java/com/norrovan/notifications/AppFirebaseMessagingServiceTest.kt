/*
 * Calls AppFirebaseMessagingService directly with built RemoteMessages and reads the results from
 * Robolectric's NotificationManager shadow. The tests cover the manifest declaration and the
 * channel chosen for typed and chat messages. A notification must be replaced by the next one of
 * the same type, and unknown types post nothing. They also cover the notifications setting, the
 * missing permission, device-token registration on the test server, and the tap intent. A message
 * is expected to post only after grant() has given POST_NOTIFICATIONS.
 */
package com.norrovan.notifications

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.MainActivity
import app.schedule.list.ScheduleListingFragment
import app.testing.TestApp
import app.testing.waitUntil
import com.google.firebase.messaging.RemoteMessage
import com.shoptalk.eu.mobile.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(AndroidJUnit4::class)
class AppFirebaseMessagingServiceTest {
    /**
     * A new app and server for each test instance; tearDown stops them.
     */
    private val app = TestApp()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val manager = context.getSystemService(NotificationManager::class.java)
    /**
     * A getter, so each read returns the notifications posted up to that moment.
     */
    private val posted get() = shadowOf(manager).allNotifications

    @After
    fun tearDown() = app.stop()

    /**
     * create() runs only onCreate; the tests then call the service's callbacks directly.
     */
    private fun service() = Robolectric.buildService(AppFirebaseMessagingService::class.java).create().get()

    /**
     * Only the data map matters to these tests; the sender string just satisfies the builder.
     */
    private fun message(vararg data: Pair<String, String>) =
        RemoteMessage.Builder("sender@fcm.googleapis.com").setData(mapOf(*data)).build()

    private fun grant() = shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    private fun channels() = manager.notificationChannels.map { it.id }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun aTypedMessageIsPostedOnTheDefaultChannelAndReplacedByTheNextOfItsSpec() {
        // Resolves services for the messaging action inside this package; single() requires
        // exactly one match, and that match must be AppFirebaseMessagingService.
        val declared = context.packageManager.queryIntentServices(
            Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.packageName), 0
        )
        assertEquals(AppFirebaseMessagingService::class.java.name, declared.single().serviceInfo.name)
        grant()
        val service = service()
        service.onMessageReceived(message("type" to "SCHEDULE_TIME_SESSION", "title" to "Session moved", "body" to "10:00"))
        // A second message of the same type with a new body.
        service.onMessageReceived(message("type" to "SCHEDULE_TIME_SESSION", "title" to "Session moved", "body" to "11:00"))
        assertEquals(listOf(context.getString(R.string.default_notification_channel_id)), channels())
        // Only one notification remains and it shows "11:00", so the second message replaced the
        // first instead of adding to it.
        val notification = posted.single()
        assertEquals(context.getString(R.string.default_notification_channel_id), notification.channelId)
        assertEquals("11:00", notification.text())
    }

    @Test
    fun aSendbirdMessageIsAChatNotificationOnTheChatChannel() {
        grant()
        // A "sendbird" key holding JSON routes the message to chat; afterwards both the default
        // and the chat channel exist, and the one notification is on the chat channel.
        service().onMessageReceived(message("sendbird" to "{\"channel\":\"c1\"}", "message" to "Hi Anna"))
        val chat = context.getString(R.string.chat_notification_channel_id)
        assertEquals(setOf(context.getString(R.string.default_notification_channel_id), chat), channels().toSet())
        val notification = posted.single()
        assertEquals(chat, notification.channelId)
        assertEquals("Hi Anna", notification.text())
    }

    @Test
    fun aMessageOfAnUnknownTypePostsNothing() {
        grant()
        // An unknown type creates no notification even with the permission granted.
        service().onMessageReceived(message("type" to "NO_SUCH_TYPE", "title" to "Hello"))
        assertTrue(posted.isEmpty())
    }

    @Test
    fun disabledAndUngrantedMessagesPostNothing() {
        // Writes the setting to the "app_data" preferences; commit() is synchronous, so the
        // service sees it on the next call.
        val settings = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
        settings.edit().putBoolean("notifications_enabled", false).commit()
        val service = service()
        // While notifications are disabled, not even a channel is created.
        service.onMessageReceived(message("type" to "SCHEDULE_TIME_SESSION"))
        assertTrue(channels().isEmpty())
        settings.edit().putBoolean("notifications_enabled", true).commit()
        // Enabled but without the permission, nothing is posted. Exactly one log line under
        // NotificationProcessor results, so the disabled message logged nothing there.
        service.onMessageReceived(message("type" to "SCHEDULE_TIME_SESSION"))
        assertTrue(posted.isEmpty())
        assertEquals(listOf("permission is not granted"), ShadowLog.getLogsForTag("NotificationProcessor").map { it.msg })
    }

    @Test
    fun aNewTokenRegistersTheDeviceForTheSignedInUser() {
        val service = service()
        service.onNewToken("token-0")
        // Before sign-in, the token observer logs a line ending in "Not signed in" and registers
        // nothing.
        waitUntil { ShadowLog.getLogsForTag("DeviceTokenObserver").any { it.msg.endsWith("Not signed in") } }
        app.signIn()
        service.onNewToken("token-1")
        val anna = app.server.db["users"] as List<*>
        // The first user's deviceTokens must become exactly ["token-1"]; token-0, sent before
        // sign-in, was never stored.
        waitUntil { (anna[0] as Map<*, *>)["deviceTokens"] == listOf("token-1") }
    }

    @Test
    fun aScheduleMessagesTapOpensTheScheduleListing() {
        app.signIn()
        grant()
        service().onMessageReceived(message("type" to "SCHEDULE_TIME_SESSION", "sessionId" to "7"))
        // The shadow exposes the intent saved in the notification's content PendingIntent; it must
        // target MainActivity.
        val tap = shadowOf(posted.single().contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        // Starting MainActivity with that intent must end on a ScheduleListingFragment whose view
        // exists.
        val activity = Robolectric.buildActivity(MainActivity::class.java, tap).setup().get()
        waitUntil { activity.supportFragmentManager.fragments.any { it is ScheduleListingFragment && it.view != null } }
    }
}
