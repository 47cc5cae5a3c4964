// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/** Push notifications: the devices (FCM tokens) of each signed-in user. */
fun EventServer.notificationsRoutes() {
    post("notifications/devices") { request ->
        val token = request.json()["token"] as? String ?: throw ApiError(400, "token is required")
        val tokens = user(request).getOrPut("deviceTokens") { mutableListOf<Any?>() }.list()
        if (token !in tokens) tokens += token
        mapOf("token" to token)
    }
}
