// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/** Speakers with their sessions, and the speakers each user has bookmarked or keeps a note on. */
fun EventServer.speakerRoutes() {
    seed("speakers")

    fun bookmarks(request: Request) =
        db["speakerBookmarks"].obj().getOrPut(user(request)["username"] as String) { mutableListOf<Any?>() }.list()

    fun notes(request: Request) =
        db["speakerNotes"].obj().getOrPut(user(request)["username"] as String) { linkedMapOf<String, Any?>() }.obj()

    fun speaker(request: Request): JsonObject =
        db["speakers"].objects().firstOrNull { it["id"] == request.params["id"] } ?: throw ApiError(404, "Speaker not found")

    get("speakers") { request -> db["speakers"].objects().map { it + ("bookmarked" to (it["id"] in bookmarks(request))) } }

    get("speakers/{id}") { request ->
        speaker(request).let { it + ("bookmarked" to (it["id"] in bookmarks(request))) + ("note" to notes(request)[it["id"]]) }
    }

    /** Keeps the user's note on the speaker, trimmed; an empty one removes it. */
    put("speakers/{id}/note") { request -> keepNote(request, notes(request), speaker(request)["id"] as String) }

    post("speakers/{id}/bookmark") { request ->
        val id = speaker(request)["id"]
        val bookmarks = bookmarks(request)
        if (!bookmarks.remove(id)) bookmarks += id
        mapOf("bookmarked" to (id in bookmarks))
    }
}
