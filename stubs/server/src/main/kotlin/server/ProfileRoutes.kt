// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/** The signed-in registration's profile: photo, registration actions, and the products with their limits. */
fun EventServer.profileRoutes() {
    seed("profile")

    fun own(request: Request): JsonObject =
        db["profiles"].obj()[registration(request)["regKey"]]?.obj() ?: throw ApiError(404, "No profile for this registration")

    fun profile(request: Request): JsonObject =
        LinkedHashMap(registration(request)).apply { own(request).filterKeys { it != "products" }.forEach { (k, v) -> put(k, v) } }

    fun copy(request: Request, key: String): String {
        val copies = db["copies"].obj()
        return ((copies[registration(request)["lang"]] as? Map<*, *>)?.get(key) ?: copies["en"].obj()[key]) as String
    }

    get("profile") { profile(it) }

    put("profile/photo") { request ->
        val name = (request.json()["url"] as? String)?.substringAfterLast("/files/")
        if (name == null || name !in files || !files.getValue(name).first.startsWith("image/")) throw ApiError(400, "Upload the picture first")
        registration(request)["profileImageUrl"] = "{{host}}/files/$name"
        profile(request)
    }

    delete("profile/photo") { request ->
        registration(request)["profileImageUrl"] = null
        profile(request)
    }

    get("profile/products") { request ->
        mapOf("items" to (own(request)["products"] ?: throw ApiError(404, "Products are not part of this registration")))
    }

    put("profile/products") { request ->
        val own = own(request)
        val limits = own["productLimits"]?.obj() ?: throw ApiError(404, "Products are not part of this registration")
        val min = (limits["min"] as Long).toInt()
        val max = (limits["max"] as Long).toInt()
        val items = request.json()["items"].objects()
        if (items.size > max) throw ApiError(400, copy(request, "PRODUCT_MAX_COUNT_REACHED").format(max))
        if (items.size < min) throw ApiError(400, copy(request, "PRODUCT_MIN_MAX_INFO").format(min, max))
        if (items.any { (it["name"] as? String).isNullOrBlank() }) throw ApiError(400, "Every product needs a name")
        var next = own["products"].objects().maxOfOrNull { it["id"] as Long }?.plus(1) ?: 1L
        val saved = items.map {
            linkedMapOf<String, Any?>("id" to (it["id"] as? Long ?: next++), "name" to it["name"], "description" to it["description"])
        }
        own["products"] = saved.toMutableList()
        mapOf("items" to saved)
    }
}
