package com.norrovan.navigation

import android.content.Intent
import app.navigation.Route
import app.navigation.Screen

/** The server's push message types, each with the screen that a tap on its notification opens. */
enum class NotificationType(val screen: Screen?) {
    CHAT(null),
    SCHEDULE_TIME_SESSION(Screen.SCHEDULE_LISTING);

    companion object {
        /** The intent extra that names the type of a tapped notification. */
        const val EXTRA = "type"

        fun route(intent: Intent): Route? =
            intent.getStringExtra(EXTRA)?.let { valueOf(it).screen }?.let { Route(it) }
    }
}
