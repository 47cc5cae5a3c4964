// Stand-in for the event server, which can't be had here: a small HTTP server on a loopback port that
// keeps its data in memory, seeded from the JSON files under server/data/, and answers the calls that
// the app's repositories make. Each part of the app registers its routes in its own *Routes.kt file.
package server

import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import okio.Buffer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors

typealias JsonObject = MutableMap<String, Any?>

class Request(
    val method: String,
    val path: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val bytes: ByteArray,
) {
    val body: Any? by lazy { if (bytes.isEmpty()) null else parseJson(String(bytes)) }
    fun header(name: String): String? = headers[name.lowercase()]
    fun json(): JsonObject = body.obj()

    /** The body's "note", trimmed; empty when there is none. */
    fun note(): String = (json()["note"] as? String)?.trim().orEmpty()
}

/** Keeps the request's note in [notes] under [id] (an empty one removes it) and answers what is kept. */
fun keepNote(request: Request, notes: JsonObject, id: String): Map<String, Any?> {
    val note = request.note()
    if (note.isEmpty()) notes.remove(id) else notes[id] = note
    return mapOf("note" to notes[id])
}

class Response(val status: Int, val body: Any?, val bytes: ByteArray? = null, val contentType: String = "application/json")

/** An answer with an error status and the message that the app shows. */
class ApiError(val status: Int, message: String) : RuntimeException(message)

class EventServer {
    /** The in-memory state: every data file's top-level entries, changed by the calls. */
    val db: JsonObject = LinkedHashMap()
    /** Every request seen, newest last. */
    val requests: MutableList<Request> = CopyOnWriteArrayList()
    private val routes = mutableListOf<Triple<String, Regex, (Request) -> Response>>()
    private val names = mutableMapOf<Regex, List<String>>()
    private var http: HttpServer? = null
    /** How long each answer waits, as over a slow network. */
    @Volatile var latencyMs = 0L

    val port: Int get() = http!!.address.port
    val origin: String get() = "http://127.0.0.1:$port"
    /** What the app's Environment prefix is set to. */
    val baseUrl: String get() = "$origin/"

    init {
        coreRoutes()
        notificationsRoutes()
        dashboardRoutes()
        speakerRoutes()
        profileRoutes()
        formRoutes()
        scheduleRoutes()
        reimbursementRoutes()
        acceptRejectRoutes()
        contactRoutes()
        schedulingRoutes()
        activityRoutes()
        savedViewRoutes()
    }

    /** Reads server/data/<name>.json and adds its entries to [db]. */
    fun seed(name: String) {
        val text = EventServer::class.java.getResourceAsStream("/server/data/$name.json")!!.bufferedReader().readText()
        db.putAll(parseJson(text).obj())
    }

    fun route(method: String, pattern: String, handler: (Request) -> Response) {
        val keys = Regex("\\{(\\w+)}").findAll(pattern).map { it.groupValues[1] }.toList()
        val regex = Regex("^/$EVENT/api/" + pattern.trimStart('/').replace(Regex("\\{\\w+}"), "([^/]+)") + "$")
        names[regex] = keys
        routes += Triple(method, regex, handler)
    }

    fun get(pattern: String, handler: (Request) -> Any?) = route("GET", pattern) { ok(handler(it)) }
    fun post(pattern: String, handler: (Request) -> Any?) = route("POST", pattern) { ok(handler(it)) }
    fun put(pattern: String, handler: (Request) -> Any?) = route("PUT", pattern) { ok(handler(it)) }
    fun delete(pattern: String, handler: (Request) -> Any?) = route("DELETE", pattern) { ok(handler(it)) }

    fun start(port: Int = 0): EventServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
    }

    private fun answer(exchange: HttpExchange) {
        val uri = exchange.requestURI
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val query = uri.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "")
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val bytes = exchange.requestBody.readBytes()
        Thread.sleep(latencyMs)
        val response = try {
            val path = uri.path
            if (path.startsWith("/files/")) {
                file(path.removePrefix("/files/"))
            } else {
                val match = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                    regex.find(path)?.takeIf { method == exchange.requestMethod }?.let { it to handler to regex }
                } ?: throw ApiError(404, "No route for ${exchange.requestMethod} $path")
                val (found, regex) = match
                val params = names[regex]!!.zip(found.first.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap()
                val request = Request(exchange.requestMethod, path, params, query, headers, bytes)
                requests += request
                found.second(request)
            }
        } catch (e: ApiError) {
            Response(e.status, mapOf("message" to e.message))
        }
        val out = response.bytes ?: toJson(response.body).replace("{{host}}", origin).toByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (out.isEmpty()) -1 else out.size.toLong())
        if (out.isNotEmpty()) exchange.responseBody.write(out)
    }

    /** Uploaded files, kept by name. */
    val files: MutableMap<String, Pair<String, ByteArray>> = LinkedHashMap()

    private fun file(name: String): Response {
        files[name]?.let { return Response(200, null, it.second, it.first) }
        val stream = EventServer::class.java.getResourceAsStream("/server/files/$name") ?: throw ApiError(404, "No file $name")
        return Response(200, null, stream.readBytes(), if (name.endsWith(".pdf")) "application/pdf" else "image/png")
    }

    companion object {
        /** The event segment of every API path (the app's Environment inserts it). */
        const val EVENT = "ste24"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = EventServer().start(args.firstOrNull()?.toInt() ?: 8080)
            println("Event server stand-in at ${server.baseUrl}")
        }
    }
}

fun ok(body: Any?) = Response(200, body)

@Suppress("UNCHECKED_CAST")
fun Any?.obj(): JsonObject = this as JsonObject

@Suppress("UNCHECKED_CAST")
fun Any?.list(): MutableList<Any?> = this as MutableList<Any?>

fun Any?.objects(): List<JsonObject> = list().map { it.obj() }

fun parseJson(text: String): Any? = normalise(JsonReader.of(Buffer().writeUtf8(text)).readJsonValue())

/** Mutable maps and lists, and whole numbers as Long, so that data written back keeps its form. */
private fun normalise(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap<String, Any?>()) { it.key as String to normalise(it.value) }
    is List<*> -> value.mapTo(ArrayList()) { normalise(it) }
    is Double -> if (value % 1.0 == 0.0) value.toLong() else value
    else -> value
}

fun toJson(value: Any?): String {
    val buffer = Buffer()
    JsonWriter.of(buffer).use { it.serializeNulls = true; it.jsonValue(value) }
    return buffer.readUtf8()
}
