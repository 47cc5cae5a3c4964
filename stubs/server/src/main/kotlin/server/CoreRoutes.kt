// Part of the stand-in for the event server, which can't be had here (see EventServer.kt): routes it answers.
package server

/** App config, copies, log-in, the signed-in registration and file uploads. */
fun EventServer.coreRoutes() {
    seed("core")

    get("config") { db["config"] }

    get("copies") { request ->
        val copies = db["copies"].obj()
        val lang = request.header("lang") ?: request.query["lang"] ?: "en"
        copies["en"].obj() + (copies[lang] as? Map<String, Any?>).orEmpty()
    }

    post("login") { request ->
        val body = request.json()
        val user = db["users"].objects().firstOrNull {
            it["username"] == body["username"] && it["password"] == body["password"]
        } ?: throw ApiError(401, db["copies"].obj()["en"].obj()["INVALID_CREDENTIALS"] as String)
        user["registration"]
    }

    route("GET", "password/reset") {
        Response(200, null, "<html><body><h1>Reset your password</h1></body></html>".toByteArray(), "text/html")
    }

    put("profile/email") { request ->
        val email = request.json()["email"] as? String
        if (email.isNullOrBlank() || !email.contains('@')) throw ApiError(400, "Invalid e-mail address")
        registration(request)["email"] = email
        registration(request)
    }

    post("upload") { request ->
        val name = "upload-${files.size + 1}" + (request.query["ext"]?.let { ".$it" } ?: "")
        files[name] = (request.header("content-type") ?: "application/octet-stream") to request.bytes
        mapOf("resourceUri" to "{{host}}/files/$name")
    }
}

/** The user whose registration key the request carries; refused without one. */
fun EventServer.user(request: Request): JsonObject =
    db["users"].objects().firstOrNull { it["registration"].obj()["regKey"] == request.header("regKey") }
        ?: throw ApiError(401, "Not signed in")

fun EventServer.registration(request: Request): JsonObject = user(request)["registration"].obj()
