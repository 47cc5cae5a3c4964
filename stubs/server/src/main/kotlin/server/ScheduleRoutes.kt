// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * The signed-in user's schedule (meetings, tabletalks, activities, org admin times) with notes, time
 * slots and participants, and the event agenda. Times are compared with the data file's scheduleNow.
 */
fun EventServer.scheduleRoutes() {
    seed("schedule")

    get("schedule") { request ->
        val entries = schedule(request).map { it.obj() }
        val groups = db["scheduleFilters"].obj()
        val types = request.query["types"].orEmpty().split(',').filter { it.isNotEmpty() }
            .flatMap { groups[it].list() }
        val search = request.query["search"].orEmpty().trim().lowercase()
        mapOf(
            "filters" to groups.keys.filter { key -> entries.any { it["kind"] in groups[key].list() } },
            "items" to entries.sortedBy { it["start"] as String }
                .filter { types.isEmpty() || it["kind"] in types }
                .filter { entry -> search.isEmpty() || SEARCHED.any { (entry[it] as? String)?.lowercase()?.contains(search) == true } }
                .map { shown(it, entries) },
        )
    }

    get("schedule/{id}") { request -> shown(entry(request), schedule(request)) }

    put("schedule/{id}/note") { request ->
        entry(request)["note"] = request.note()
        shown(entry(request), schedule(request))
    }

    post("schedule/{id}/timeslot") { request ->
        val entry = entry(request)
        val slot = entry["timeSlots"].objects().firstOrNull { it["id"] == request.json()["slotId"] }
            ?: throw ApiError(404, "No such time slot")
        if (slot["taken"] == true) throw ApiError(409, "This time slot is taken")
        entry["start"] = slot["start"]
        entry["end"] = slot["end"]
        shown(entry, schedule(request))
    }

    post("schedule/{id}/not-attending") { request ->
        val entry = entry(request)
        if (entry["kind"] != "ACTIVITY") throw ApiError(400, "Only activities can be declined")
        schedule(request).remove(entry)
        mapOf("removed" to entry["id"])
    }

    post("schedule/{id}/participants/{participantId}/remind") { request ->
        val participant = participant(request)
        if (participant["reminded"] == true) throw ApiError(409, "${participant["name"]} was reminded already")
        participant["reminded"] = true
        participant
    }

    post("schedule/{id}/participants/{participantId}/no-show") { request ->
        val entry = entry(request)
        if ((entry["start"] as String) > now()) throw ApiError(409, "The meeting has not started yet")
        participant(request)["noShow"] = true
        entry["noShow"] = true
        shown(entry, schedule(request))
    }

    post("schedule/{id}/participants") { request ->
        val entry = entry(request)
        val participants = entry["participants"].list()
        val ids = participants.map { it.obj()["id"] }
        val colleague = db["colleagues"].obj()[registration(request)["regKey"]].objects().firstOrNull { it["id"] !in ids }
            ?: throw ApiError(409, "All your colleagues take part already")
        participants += LinkedHashMap(colleague)
        shown(entry, schedule(request))
    }

    get("agenda") { request ->
        val key = registration(request)["regKey"]
        db["agenda"].objects().map { session ->
            session + ("parts" to session["parts"].objects().map { it + ("starred" to (key in it["starredBy"].list())) })
        }
    }

    post("agenda/{id}/parts/{index}/star") { request ->
        val part = agendaPart(request)
        val starredBy = part["starredBy"].list()
        val key = registration(request)["regKey"]
        if (!starredBy.remove(key)) starredBy += key
        mapOf("starred" to (key in starredBy))
    }

    put("agenda/{id}/parts/{index}/note") { request ->
        agendaPart(request)["note"] = request.note()
        agendaPart(request)
    }
}

private val SEARCHED = listOf("name", "company", "position", "topic", "title", "location", "sponsor")
private val DAY = DateTimeFormatter.ofPattern("EEE, d MMM", Locale.ENGLISH)

private fun EventServer.now() = db["scheduleNow"] as String

private fun EventServer.schedule(request: Request): MutableList<Any?> =
    db["schedules"].obj()[registration(request)["regKey"]]?.list() ?: mutableListOf()

private fun EventServer.entry(request: Request): JsonObject =
    schedule(request).map { it.obj() }.firstOrNull { it["id"].toString() == request.params["id"] }
        ?: throw ApiError(404, "No such schedule entry")

private fun EventServer.participant(request: Request): JsonObject =
    entry(request)["participants"].objects().firstOrNull { it["id"].toString() == request.params["participantId"] }
        ?: throw ApiError(404, "No such participant")

private fun EventServer.agendaPart(request: Request): JsonObject {
    val session = db["agenda"].objects().firstOrNull { it["id"].toString() == request.params["id"] }
        ?: throw ApiError(404, "No such session")
    return session["parts"].objects().getOrNull(request.params["index"]!!.toInt()) ?: throw ApiError(404, "No such part")
}

private fun day(start: String) = LocalDateTime.parse(start).format(DAY)

private fun time(entry: Map<String, Any?>) = "${(entry["start"] as String).substring(11)} - ${(entry["end"] as String).substring(11)}"

/** The entry as the app shows it: its day and time as text, and its status at scheduleNow. */
private fun EventServer.shown(entry: JsonObject, all: List<Any?>): JsonObject {
    val now = now()
    val start = entry["start"] as String
    val end = entry["end"] as String
    val next = all.map { it.obj()["start"] as String }.filter { it > now }.minOrNull()
    val status = when {
        end <= now -> "ENDED"
        start <= now -> "LIVE"
        start == next -> "NEXT"
        else -> "UPCOMING"
    }
    val slots = entry["timeSlots"]?.objects()?.map {
        it + ("selected" to (it["start"] == start)) + ("label" to "${day(it["start"] as String)} ${time(it)}")
    }
    return LinkedHashMap(entry).apply {
        put("day", start.take(10))
        put("date", day(start))
        put("time", time(entry))
        put("status", status)
        put("conflicting", all.any { other -> other !== entry && (other.obj()["start"] as String) < end && start < (other.obj()["end"] as String) })
        if (slots != null) put("timeSlots", slots)
    }
}
