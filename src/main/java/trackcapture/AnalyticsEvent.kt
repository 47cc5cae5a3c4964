package trackcapture

/** Analytics event and parameter names. */
enum class AnalyticsEvent(private val key: String) {
    SCREEN_VIEW("screen_view"),
    SCREEN_NAME("screen_name");

    fun value(): String = key
}
