package app.ui

/** The server environments. */
enum class Environment(
    val id: String,
    val insertSegment: Boolean,
    val suffix: String,
    val key: String,
) {
    PROD("prod", true, "/api/", "prod-key");

    /** The host, from the setting "event.server.url" (a system property that points at this machine). */
    val prefix: String get() = System.getProperty("event.server.url", "http://localhost:8080/")
}
