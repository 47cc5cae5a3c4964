package app.common.ui

/** A value handed to a view as it is. */
data class Wrapper<T>(val value: T)
