// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/**
 * Meeting and tabletalk requests of the signed-in user and of the colleagues the user manages:
 * accept, reject (with a reason where the request offers reasons), accept all, remove a colleague;
 * a tabletalk's suggested questions and participants (check in, notify, remove, revoke, resend
 * invite, add from the candidates with their connection status).
 */
fun EventServer.acceptRejectRoutes() {
    seed("acceptreject")

    fun colleagues(request: Request) = db["managedColleagues"].obj()[registration(request)["regKey"]]?.objects().orEmpty()

    fun view(request: Request, item: JsonObject): JsonObject {
        val people = colleagues(request)
        val colleague = people.firstOrNull { it["id"] == item["colleagueId"] }
        val joined = if (colleague != null) listOf(colleague) else item["colleagues"].list().mapNotNull { id -> people.firstOrNull { it["id"] == id } }
        return (item - "owner" - "colleagueId" + mapOf("colleague" to colleague, "colleagues" to joined.map { mapOf("person" to it) })).toMutableMap()
    }

    fun listing(request: Request): Map<String, Any?> {
        val type = if (request.query["listing"] == "TABLETALK_REQUESTS") "TABLETALK" else "MEETING"
        val statuses = request.query["status"].orEmpty().split(',').filter { it.isNotEmpty() }
        val regKey = registration(request)["regKey"]
        return mapOf("requests" to db["meetingRequests"].objects()
            .filter { it["owner"] == regKey && it["type"] == type && (statuses.isEmpty() || it["status"] in statuses) }
            .map { view(request, it) })
    }

    fun find(request: Request, forColleague: Boolean): JsonObject =
        db["meetingRequests"].objects().firstOrNull {
            it["id"].toString() == request.params["id"] && it["owner"] == registration(request)["regKey"] && (it["colleagueId"] != null) == forColleague
        } ?: throw ApiError(404, "No such request")

    fun decide(request: Request, forColleague: Boolean): JsonObject {
        val item = find(request, forColleague)
        if (item["status"] == "CONFIRMED") throw ApiError(409, "This meeting is already confirmed.")
        when (request.params["action"]) {
            "accept" -> { item["status"] = "ACCEPTED"; item["reason"] = null }
            "reject" -> {
                if (item["rejectable"] != true) throw ApiError(409, "This meeting cannot be rejected.")
                val reason = request.body?.obj()?.get("reason")
                if (item["reasons"].list().isNotEmpty() && reason !in item["reasons"].list()) throw ApiError(400, "Please choose a reason.")
                item["status"] = "REJECTED"
                item["reason"] = reason
            }
            else -> throw ApiError(404, "No such action")
        }
        return view(request, item)
    }

    get("acceptreject/requests") { listing(it) }
    post("acceptreject/requests/{id}/{action}") { decide(it, false) }
    post("acceptreject/colleague-requests/{id}/{action}") { decide(it, true) }

    delete("acceptreject/colleague-requests/{id}") { request ->
        val item = find(request, true)
        db["meetingRequests"].list().remove(item)
        mapOf("removed" to item["id"])
    }

    post("acceptreject/accept-all") { request ->
        val withColleagues = request.json()["withColleagues"] == true
        val ids = listing(request)["requests"].objects().filter { it["status"] == "PENDING" && (withColleagues || it["colleague"] == null) }.map { it["id"] }
        db["meetingRequests"].objects().filter { it["id"] in ids }.forEach { it["status"] = "ACCEPTED" }
        listing(request)
    }

    fun tabletalk(request: Request): JsonObject {
        val owned = db["meetingRequests"].objects().any {
            it["id"].toString() == request.params["id"] && it["owner"] == registration(request)["regKey"] && it["type"] == "TABLETALK"
        }
        return db["tabletalks"].obj()[request.params["id"]]?.obj()?.takeIf { owned } ?: throw ApiError(404, "No such tabletalk")
    }

    get("acceptreject/tabletalks/{id}") { tabletalk(it) - "candidates" }

    get("acceptreject/tabletalks/{id}/candidates") { request ->
        val taken = tabletalk(request)["participants"].objects().map { it["name"] }
        tabletalk(request)["candidates"].objects().map { org -> org + ("people" to org["people"].objects().filter { it["name"] !in taken }) }
            .filter { it["people"].list().isNotEmpty() }
    }

    post("acceptreject/tabletalks/{id}/participants") { request ->
        val talk = tabletalk(request)
        val id = request.json()["candidateId"]
        val candidate = talk["candidates"].objects().flatMap { it["people"].objects() }.firstOrNull { it["id"] == id }
            ?: throw ApiError(404, "No such candidate")
        val participants = talk["participants"].list()
        if (participants.any { it.obj()["id"] == id }) throw ApiError(409, "${candidate["name"]} is already invited.")
        val org = talk["candidates"].objects().first { org -> org["people"].objects().any { it["id"] == id } }
        participants += mutableMapOf("id" to id, "kind" to "INVITEE", "name" to candidate["name"], "jobTitle" to candidate["jobTitle"],
            "organization" to org["name"], "status" to "Unaccepted", "invited" to true, "inviteSent" to true)
        talk - "candidates"
    }

    post("acceptreject/tabletalks/{id}/participants/{pid}/{action}") { request ->
        val talk = tabletalk(request)
        val participants = talk["participants"].list()
        val person = participants.map { it.obj() }.firstOrNull { it["id"].toString() == request.params["pid"] }
            ?: throw ApiError(404, "No such participant")
        fun refuse(): Nothing = throw ApiError(409, "Not possible for ${person["name"]}.")
        when (request.params["action"]) {
            "check-in" -> person["status"] = when {
                person["kind"] != "CHECK_IN" -> refuse()
                person["status"] == "Unattended" -> "Attended"
                person["status"] == "Attended" -> "Unattended"
                else -> refuse()
            }
            "notify" -> if (person["kind"] == "NOTIFIABLE" && person["notified"] != true) person["notified"] = true else throw ApiError(409, "${person["name"]} was already notified.")
            "remove" -> if (person["kind"] == "INVITEE" && person["status"] == "Unattended") participants.remove(person) else refuse()
            "revoke" -> if (person["status"] == "Unaccepted" && person["invited"] != false) participants.remove(person) else refuse()
            "resend-invite" -> if (person["kind"] == "INVITEE" && person["invited"] == true && person["inviteSent"] != true) person["inviteSent"] = true else refuse()
            else -> throw ApiError(404, "No such action")
        }
        talk - "candidates"
    }
}
