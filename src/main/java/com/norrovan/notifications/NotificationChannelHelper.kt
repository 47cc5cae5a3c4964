package com.norrovan.notifications

/** Stands for the API-26 guard that precedes channel creation; the callers already check the level. */
object NotificationChannelHelper {
    fun prepare() = Unit
}
