package com.norrovan.notifications

import com.norrovan.navigation.NotificationType

/** A shown screen that takes push messages of [notificationTypes] (NotificationProcessor hands them on). */
interface NotificationListener {
    val notificationTypes: Set<NotificationType>

    fun onNotification(type: NotificationType, meta: Map<*, *>)
}
