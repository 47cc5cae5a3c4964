// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/**
 * The dashboard of each user's selected event (programs, actions, timelines, sponsors), the event
 * list and its selection, program timelines and the reimbursement opt-in.
 */
fun EventServer.dashboardRoutes() {
    seed("dashboard")

    fun events() = db["events"].objects()

    fun selectedEvent(request: Request): JsonObject {
        val id = db["selectedEvents"].obj()[registration(request)["regKey"]] ?: events().first()["id"]
        return events().firstOrNull { it["id"] == id } ?: throw ApiError(404, "No such event")
    }

    fun programs() = events().flatMap { it["dashboard"].obj()["programs"].objects() }

    get("dashboard") { request ->
        val event = selectedEvent(request)
        event["dashboard"].obj() + mapOf("eventName" to event["name"], "profileImageUrl" to registration(request)["profileImageUrl"])
    }

    get("events") { request ->
        val registration = registration(request)
        mapOf(
            "registration" to mapOf(
                "name" to "${registration["firstName"]} ${registration["lastName"]}",
                "profileImageUrl" to registration["profileImageUrl"],
            ),
            "events" to events().map { it - "dashboard" },
        )
    }

    post("events/{id}/select") { request ->
        val event = events().firstOrNull { it["id"] == request.params["id"] } ?: throw ApiError(404, "No such event")
        db["selectedEvents"].obj()[registration(request)["regKey"] as String] = event["id"]
        event - "dashboard"
    }

    get("programs/{id}/timeline") { request ->
        val id = request.params["id"]!!.toLong()
        val program = programs().firstOrNull { it["program"].obj()["id"] == id } ?: throw ApiError(404, "No such program")
        program["timeline"] ?: emptyList<Any>()
    }

    post("reimbursement/{id}") { request ->
        user(request)
        val id = request.params["id"]!!.toLong()
        val action = programs().flatMap { it["actions"].objects() }.firstOrNull { it["id"] == id }
            ?: throw ApiError(404, "No such action")
        val parameters = action.getOrPut("parameters") { LinkedHashMap<String, Any?>() }.obj()
        parameters["optedIn"] = request.json()["optIn"] == true
        action["action"].obj()["uiLabel"] = if (parameters["optedIn"] == true) "Reimbursement opt-out" else "Reimbursement opt-in"
        parameters
    }
}
