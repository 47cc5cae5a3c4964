// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/**
 * Saved views (named selections: the user's own and those others share) and the plugin selection:
 * organisations and participants, searched and filtered, and each user's stored selection. Picking a
 * saved view makes its selection the user's; a new one keeps the current selection.
 */
fun EventServer.savedViewRoutes() {
    seed("savedviews")

    fun views() = db["savedViews"].list()
    fun regKey(req: Request) = registration(req)["regKey"] as String
    fun mayShare(key: Any?) = db["savedViewSharing"].obj()[key] == true
    fun selections() = db["pluginSelections"].obj()
    fun notes(req: Request) = db["pluginNotes"].obj().getOrPut(regKey(req)) { linkedMapOf<String, Any?>() }.obj()
    fun items() = db["pluginItems"].obj().values.flatMap { it.objects() }
    fun find(req: Request, visible: (JsonObject) -> Boolean) =
        views().objects().firstOrNull { it["id"] == req.params["id"]!!.toLong() && visible(it) } ?: throw ApiError(404, "No such saved view.")
    fun own(req: Request) = regKey(req).let { key -> find(req) { it["owner"] == key } }

    fun write(req: Request, view: JsonObject): JsonObject {
        val body = req.json()
        val name = (body["name"] as? String)?.trim().orEmpty()
        val description = (body["description"] as? String)?.trim().orEmpty()
        val shared = body["shared"] == true
        if (name.isEmpty()) throw ApiError(400, "Please enter a name.")
        if (name.length > 50 || description.length > 200) throw ApiError(400, "The name or the description is too long.")
        if (shared && !mayShare(view["owner"])) throw ApiError(403, "You may not share lists.")
        if (shared && description.isEmpty()) throw ApiError(400, "A shared list needs a description.")
        view.putAll(mapOf("name" to name, "description" to description, "shared" to shared))
        return view
    }

    get("savedviews") { req ->
        val key = regKey(req)
        val selected = db["selectedViews"].obj()[key]
        val visible = views().objects().filter { it["owner"] == key || it["shared"] == true }.sortedBy { (it["name"] as String).lowercase() }
        mapOf("canShare" to mayShare(key), "views" to visible.map {
            it - "owner" - "filters" + mapOf("mine" to (it["owner"] == key), "selected" to (it["id"] == selected), "link" to "{{host}}/views/${it["id"]}")
        })
    }

    post("savedviews") { req ->
        val key = regKey(req)
        val id = (views().objects().maxOfOrNull { it["id"] as Long } ?: 0L) + 1
        write(req, linkedMapOf("id" to id, "owner" to key, "filters" to ArrayList(selections()[key]?.list().orEmpty()))).also { views() += it }
    }

    put("savedviews/{id}") { req -> write(req, own(req)) }

    delete("savedviews/{id}") { req ->
        own(req).also { view -> views().remove(view); db["selectedViews"].obj().values.removeIf { it == view["id"] } }
    }

    post("savedviews/{id}/select") { req ->
        val key = regKey(req)
        find(req) { it["owner"] == key || it["shared"] == true }.also {
            db["selectedViews"].obj()[key] = it["id"]
            selections()[key] = ArrayList(it["filters"].list())
        }
    }

    get("plugins") { req -> mapOf("plugins" to db["plugins"], "selection" to (selections()[regKey(req)] ?: emptyList<Long>())) }

    get("plugins/{id}/items") { req ->
        user(req)
        val query = req.query["q"].orEmpty().trim()
        val filters = req.query["filters"].orEmpty().split(',').filter { it.isNotEmpty() }
        (db["pluginItems"].obj()[req.params["id"]] ?: throw ApiError(404, "No such plugin.")).objects().filter {
            "${it["name"]} ${it["company"] ?: ""}".contains(query, true) && (filters.isEmpty() || it["filter"] in filters)
        }.map { item -> notes(req)[item["id"].toString()].let { item + mapOf("note" to it, "hasNote" to (it != null)) } }
    }

    /** Keeps the user's note on a participant, trimmed; an empty one removes it. */
    put("plugins/items/{id}/note") { req ->
        val id = items().firstOrNull { it["id"].toString() == req.params["id"] }?.get("id")?.toString() ?: throw ApiError(404, "No such item.")
        keepNote(req, notes(req), id)
    }

    post("plugins/selection") { req ->
        val ids = req.json()["ids"].list()
        if (!items().map { it["id"] }.containsAll(ids)) throw ApiError(400, "Unknown items in the selection.")
        selections()[regKey(req)] = ArrayList(ids)
        mapOf("selection" to ids)
    }
}
