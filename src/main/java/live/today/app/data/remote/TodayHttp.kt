/*
 * Sends JSON requests over OkHttp and turns HTTP failures into TodayException subtypes. get and
 * post build a request from the server string plus the path and pass it to call. call adds a
 * Bearer header when a token is set, runs the blocking request on the IO dispatcher, and returns
 * the response body as a string. Non-success statuses are mapped by code, using the message and
 * code fields of a JSON error body when the body parses.
 */
package live.today.app.data.remote

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import live.today.app.data.TodayException
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlin.io.use

/** One client for every REST call, so all share its connection pool. */
val sharedClient: OkHttpClient = OkHttpClient()

/** The content type of every JSON request body. */
val JSON_TYPE: MediaType = "application/json; charset=utf-8".toMediaType()

/** Shared HTTP transport: base URL + optional Bearer token, JSON in/out. */
class TodayHttp(
    private val server: String,
    private val token: String?,
    private val client: OkHttpClient = sharedClient,
) {
    // The URL is server and path joined as-is, with no slash added between them.
    suspend fun get(path: String): String =
        call(Request.Builder().url(server + path).get())

    suspend fun post(path: String, body: JsonObject): String =
        call(Request.Builder().url(server + path).post(body.toString().toRequestBody(JSON_TYPE)))

    // execute() blocks, so withContext(Dispatchers.IO) keeps it off the caller's thread.
    private suspend fun call(builder: Request.Builder): String = withContext(Dispatchers.IO) {
        token?.let { builder.header("Authorization", "Bearer $it") }
        builder.header("Accept", "application/json")
        val response = try {
            client.newCall(builder.build()).execute()
        } catch (e: IOException) {
            throw TodayException.Network(e)
        }
        // use closes the response on every path, including the throws below.
        response.use {
            // A failure while reading the body is classified as Network too.
            val body = try { it.body?.string() ?: "" } catch (e: IOException) { throw TodayException.Network(e) }
            if (!it.isSuccessful) {
                // For example, a 500 with body {"error":"boom","code":"x"} becomes Server(500,
                // "boom", "x"). With a non-JSON body, the message falls back to "HTTP 500" and the
                // code is null.
                when (it.code) {
                    401 -> throw TodayException.Unauthorized()
                    404, 410 -> throw TodayException.NotFound(errorText(body) ?: "not found")
                    429 -> throw TodayException.RateLimited()
                    403 -> throw TodayException.Forbidden(errorText(body) ?: "forbidden", errorCode(body))
                    else -> throw TodayException.Server(
                        it.code,
                        errorText(body) ?: "HTTP ${it.code}",
                        errorCode(body),
                    )
                }
            }
            body
        }
    }

    private fun errorText(body: String): String? {
        return errorField(body, "error")
    }

    private fun errorCode(body: String): String? = errorField(body, "code")

    /** Anything that isn't a JSON error body just yields null. */
    private fun errorField(body: String, key: String): String? = runCatching {
        (todayJson.parseToJsonElement(body) as? JsonObject)?.get(key)?.let {
            (it as? JsonPrimitive)?.content
        }
    }.getOrNull()
}
