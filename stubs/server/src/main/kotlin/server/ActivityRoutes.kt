// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/**
 * A program's activities: each user picks one time slot per activity (a slot is full at its capacity,
 * some need the terms agreed), removes the pick, and checks in once check-in is open.
 */
fun EventServer.activityRoutes() {
    seed("activities")

    fun picks(request: Request) = db["activitySelections"].obj().getOrPut(registration(request)["regKey"] as String) { LinkedHashMap<String, Any?>() }.obj()

    fun activity(request: Request) = db["activities"].objects().firstOrNull { it["id"].toString() == request.params["id"] }
        ?: throw ApiError(404, "No such activity")

    fun shown(activity: JsonObject, request: Request): JsonObject {
        val pick = picks(request)[activity["id"].toString()]?.obj()
        val taken = db["activitySelections"].obj().values.flatMap { it.obj().values }.groupingBy { it.obj()["slotId"] }.eachCount()
        val slots = activity["timeSlots"].objects().map { it - "capacity" + ("full" to ((taken[it["id"]] ?: 0) >= (it["capacity"] as Long))) }
        val checkIn = if (pick == null) null else if (pick["checkedIn"] == true) "DONE" else activity["checkIn"]
        return LinkedHashMap(activity + mapOf("timeSlots" to slots, "selectedSlotId" to pick?.get("slotId"), "agreed" to (pick?.get("agreed") == true), "checkIn" to checkIn))
    }

    fun changeable(activity: JsonObject, request: Request): JsonObject? {
        if (activity["elapsed"] == true) throw ApiError(409, "This activity is over")
        return picks(request)[activity["id"].toString()]?.obj()?.also { if (it["checkedIn"] == true) throw ApiError(409, "You have checked in already") }
    }

    get("programs/{id}/activities") { request ->
        val activities = db["activities"].objects().filter { it["programId"].toString() == request.params["id"] }
        mapOf("note" to db["activityNote"], "activities" to activities.map { shown(it, request) })
    }

    get("activities/{id}") { request -> shown(activity(request), request) }

    put("activities/{id}/selection") { request ->
        val activity = activity(request)
        val pick = changeable(activity, request)
        val body = request.json()
        val slot = shown(activity, request)["timeSlots"].objects().firstOrNull { it["id"] == body["slotId"] } ?: throw ApiError(404, "No such time slot")
        if (slot["full"] == true && pick?.get("slotId") != slot["id"]) throw ApiError(409, "This time slot is full")
        if (activity["agreementRequired"] == true && body["agreed"] != true) throw ApiError(400, "Please accept the terms of this activity")
        picks(request)[activity["id"].toString()] = linkedMapOf("slotId" to slot["id"], "agreed" to (body["agreed"] == true))
        shown(activity, request)
    }

    delete("activities/{id}/selection") { request ->
        val activity = activity(request)
        changeable(activity, request) ?: throw ApiError(404, "You have not selected this activity")
        picks(request).remove(activity["id"].toString())
        shown(activity, request)
    }

    post("activities/{id}/check-in") { request ->
        val activity = activity(request)
        if (shown(activity, request)["checkIn"] != "OPEN") throw ApiError(409, "Check-in is not open")
        picks(request)[activity["id"].toString()].obj()["checkedIn"] = true
        shown(activity, request)
    }
}
