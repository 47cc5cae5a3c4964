package app.common

/** One UI event (a tap, a selection) carrying its [content]. */
data class Event<out T>(val content: T)
