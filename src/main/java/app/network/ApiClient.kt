/*
 * Sends requests to the event server and maps the answers. Every call ends in execute, which
 * appends the path to the base URL, runs the request synchronously on the caller's thread and
 * reads the JSON body with Moshi. A non-2xx answer becomes an ApiException carrying the status
 * code and, when the body has one, the server's message. get and send move the blocking call to
 * the IO dispatcher, and single wraps it in an RxJava Single on the io scheduler.
 */
package app.network

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.lang.reflect.Type
import kotlin.reflect.javaType
import kotlin.reflect.typeOf

/** An answer with an error status; the message is the server's. */
class ApiException(val code: Int, message: String) : IOException(message)

/** The app's client of the event server: OkHttp with the app's headers, JSON through Moshi. */
class ApiClient(private val baseUrl: () -> String, headerInterceptor: Interceptor) {
    val moshi: Moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
    val client: OkHttpClient = OkHttpClient.Builder().addInterceptor(headerInterceptor).build()

    /** A blocking call: [body] goes out as JSON, the answer is read as [type]. */
    fun <T> call(method: String, path: String, body: Any?, type: Type): T {
        // The body is serialised through the adapter for Any, which picks the adapter by the
        // body's runtime class.
        val json = body?.let { moshi.adapter(Any::class.java).toJson(it).toRequestBody(JSON) }
        // With no body, GET and DELETE send none and other methods send {}, because OkHttp
        // requires a body for methods such as POST.
        return execute(method, path, json ?: if (method == "GET" || method == "DELETE") null else "{}".toRequestBody(JSON), type)
    }

    /** Uploads a file; the answer holds its resource URI. */
    fun upload(bytes: ByteArray, contentType: String, extension: String): String =
        execute<Map<String, String>>("POST", "upload?ext=$extension", bytes.toRequestBody(contentType.toMediaType()), Map::class.java)
            .getValue("resourceUri")

    private fun <T> execute(method: String, path: String, body: okhttp3.RequestBody?, type: Type): T {
        // The path is appended with no separator, so baseUrl must supply the trailing slash.
        val request = Request.Builder().url(baseUrl() + path).method(method, body).build()
        // use closes the response even when ApiException is thrown.
        client.newCall(request).execute().use { response ->
            val text = response.body!!.string()
            if (!response.isSuccessful) {
                // A non-JSON body, or a message that is not a string, yields null. The text then
                // falls back to HTTP and the code, e.g. HTTP 503.
                val message = runCatching { moshi.adapter(Map::class.java).fromJson(text)?.get("message") as String? }.getOrNull()
                throw ApiException(response.code, message ?: "HTTP ${response.code}")
            }
            return moshi.adapter<T>(type).fromJson(text) as T
        }
    }

    @OptIn(ExperimentalStdlibApi::class)
    suspend inline fun <reified T> get(path: String): T =
        withContext(Dispatchers.IO) { call<T>("GET", path, null, typeOf<T>().javaType) }

    @OptIn(ExperimentalStdlibApi::class)
    suspend inline fun <reified T> send(method: String, path: String, body: Any?): T =
        withContext(Dispatchers.IO) { call<T>(method, path, body, typeOf<T>().javaType) }

    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified T : Any> single(method: String, path: String, body: Any? = null): Single<T> =
        Single.fromCallable { call<T>(method, path, body, typeOf<T>().javaType) }.subscribeOn(Schedulers.io())

    companion object {
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
