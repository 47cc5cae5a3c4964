// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Meeting scheduling: each user's scheduled meeting (dated in the user's language; deleted only while
 * editable) and the video options, of which the user's choice is kept.
 */
fun EventServer.schedulingRoutes() {
    seed("scheduling")

    fun view(req: Request): Map<String, Any?> {
        val registration = registration(req)
        val lang = registration["lang"] as String
        val locale = Locale.forLanguageTag(lang)
        val meeting = db["scheduledMeetings"].obj()[registration["regKey"]]?.obj()
        val start = meeting?.let { LocalDateTime.parse(it["start"] as String) }
        return mapOf(
            "meeting" to meeting?.let {
                mapOf(
                    "dateString" to DateTimeFormatter.ofPattern("EEE, d MMM yyyy", locale).format(start),
                    "timeString" to DateTimeFormatter.ofPattern("HH:mm", locale).format(start),
                    "addressString" to it["address"],
                    "isEditable" to it["editable"],
                )
            },
            "videoOptions" to db["videoOptions"].objects().map { option ->
                val labels = option["label"].obj()
                mapOf("id" to option["id"], "label" to (labels[lang] ?: labels["en"]), "tag" to mapOf("value" to option["tag"]))
            },
            "selectedVideoId" to db["videoSelections"].obj()[registration["regKey"]],
        )
    }

    get("scheduling") { req -> view(req) }

    delete("scheduling/meeting") { req ->
        val meetings = db["scheduledMeetings"].obj()
        val regKey = registration(req)["regKey"]
        val meeting = meetings[regKey]?.obj() ?: throw ApiError(404, "You have no scheduled meeting.")
        if (meeting["editable"] != true) throw ApiError(409, "This meeting can no longer be changed.")
        meetings.remove(regKey)
        view(req)
    }

    post("scheduling/video/{id}") { req ->
        val id = req.params["id"]!!.toLong()
        if (db["videoOptions"].objects().none { it["id"] == id }) throw ApiError(404, "This video option is no longer offered.")
        db["videoSelections"].obj()[registration(req)["regKey"] as String] = id
        view(req)
    }
}
