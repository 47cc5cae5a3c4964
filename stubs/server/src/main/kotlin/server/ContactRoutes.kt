// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/** Contacts kept in shares (each user owns one), and notes kept on entities such as contacts. */
fun EventServer.contactRoutes() {
    seed("contacts")

    /** The share named by the query, else the signed-in user's own. */
    fun share(request: Request): JsonObject {
        val owner = user(request)["username"]
        val id = request.query["share"]
        return db["contactShares"].objects().firstOrNull { if (id != null) it["id"] == id else it["owner"] == owner }
            ?: throw ApiError(404, "Share not found")
    }

    get("contacts") { request -> share(request).let { mapOf("shareId" to it["id"], "contacts" to it["contacts"]) } }

    get("notes") { request ->
        val contactIds = share(request)["contacts"].objects().map { it["id"] }
        val types = request.query["entityType"].orEmpty().split(',')
        db["notes"].objects().filter { it["entityType"] in types && it["entityId"] in contactIds }
    }
}
