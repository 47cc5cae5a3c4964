// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/**
 * Feedback forms: what feedback is asked about (a host: event program, program, meeting, table talk
 * or activity), its form with the signed-in user's stored answers, and the submission, which checks
 * the answers against the form and stores them.
 */
fun EventServer.formRoutes() {
    seed("forms")

    fun host(request: Request): JsonObject {
        user(request)
        return db["feedbackHosts"].obj()["${request.params["kind"]}/${request.params["id"]}"]?.obj()
            ?: throw ApiError(404, "No feedback is asked for this")
    }

    fun answers(request: Request): JsonObject =
        db["feedbackAnswers"].obj().getOrPut(user(request)["registration"].obj()["regKey"] as String) { LinkedHashMap<String, Any?>() }.obj()

    fun form(request: Request): Pair<JsonObject, List<JsonObject>> {
        val name = host(request)["form"]
        val form = db["feedbackForms"].obj()[name]?.obj() ?: throw ApiError(404, "No such form")
        return form to db["feedbackQuestions"].objects().filter { (it["forms"] as List<*>?)?.contains(name) != false }
    }

    get("feedback/{kind}/{id}") { request -> host(request) }

    get("feedback/{kind}/{id}/form") { request ->
        val (form, questions) = form(request)
        val stored = answers(request)["${request.params["kind"]}/${request.params["id"]}"] as Map<*, *>?
        mapOf(
            "title" to form["title"],
            "description" to form["description"],
            "elements" to questions.map { question -> LinkedHashMap(question).apply { stored?.get(question["id"])?.let { put("value", it) } } },
        )
    }

    post("feedback/{kind}/{id}/form") { request ->
        val (_, questions) = form(request)
        val given = request.json()["answers"] as? Map<*, *> ?: throw ApiError(400, "answers are required")
        for (question in questions) {
            val label = question["label"]
            val answer = given[question["id"]]
            val asked = question["visible"] != false && question["editable"] != false
            if (asked && question["required"] == true && (answer == null || answer == false || answer.toString().isBlank())) {
                throw ApiError(400, "Please answer \"$label\".")
            }
            if (answer != null && !fits(question, answer)) throw ApiError(400, "\"$label\" is not valid.")
        }
        answers(request)["${request.params["kind"]}/${request.params["id"]}"] = LinkedHashMap(given.mapKeys { it.key as String })
        mapOf("message" to db["feedbackThanks"])
    }
}

/** Whether [answer] is of the question's kind and within its limits. */
private fun EventServer.fits(question: JsonObject, answer: Any): Boolean = when (question["type"]) {
    "NUMBER" -> answer is Long
    "MONEY" -> answer is Number
    "CHECKBOX" -> answer is Boolean
    "EMAIL" -> answer is String && email.matches(answer)
    "DATE", "DATE_TIME" -> answer is String &&
        (question["min"] as String?)?.let { answer >= it } != false && (question["max"] as String?)?.let { answer <= it } != false
    "SINGLE_SELECT" -> answer in optionIds(question)
    "MULTI_SELECT" -> fitsList(question, answer) && optionIds(question).containsAll(answer as List<*>)
    "TAGS" -> fitsList(question, answer) && (answer as List<*>).all { it is String && it.isNotBlank() }
    "EMAIL_LIST" -> fitsList(question, answer) && (answer as List<*>).all { it is String && email.matches(it) }
    "IMAGE" -> uploaded(answer, "image/")
    "MULTI_IMAGE" -> fitsList(question, answer) && (answer as List<*>).all { uploaded(it, "image/") }
    "FILE" -> fitsList(question, answer) && (answer as List<*>).all { uploaded(it, "image/") || uploaded(it, "application/pdf") }
    else -> answer is String
}

/** Whether [uri] names a file uploaded with a content type starting with [type]. */
private fun EventServer.uploaded(uri: Any?, type: String) =
    uri is String && files[uri.substringAfterLast("/files/")]?.first?.startsWith(type) == true

private val email = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

private fun optionIds(question: JsonObject) = question["options"].objects().map { it["id"] }

/** A list without repeats and with at most the question's maxCount entries. */
private fun fitsList(question: JsonObject, answer: Any) = answer is List<*> && answer.isNotEmpty() && answer.size == answer.toSet().size &&
    (question["maxCount"] as Number?)?.let { answer.size <= it.toInt() } != false
