/*
 * Posts a sync request as JSON to the server's /api/sync endpoint and turns the HTTP reply into a
 * TransportReply. The OkHttp call runs asynchronously and is bridged to a suspending function by
 * await, after which the status code picks the outcome.
 */
package live.today.app.sync

import java.io.IOException
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.JsonObject
import live.today.app.data.TodayException
import live.today.app.data.remote.JSON_TYPE
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/** The HTTP client of the sync calls and the event stream. */
internal val syncClient: OkHttpClient = OkHttpClient()

/** Real [SyncTransport]: POST /api/sync with the bearer token. */
class HttpSyncTransport(
    private val server: String,
    private val token: String,
    private val client: OkHttpClient = syncClient,
) : SyncTransport {
    override suspend fun send(req: SyncRequest): TransportReply {
        val call =
            client.newCall(
                Request
                    .Builder()
                    .url("$server/api/sync")
                    .header("Authorization", "Bearer $token")
                    .header("Accept", "application/json")
                    .post(req.toJson().toString().toRequestBody(JSON_TYPE))
                    .build(),
            )
        val (code, text) = call.await()
        return when {
            code == 200 -> {
                // A body that is not valid JSON, or is JSON but not an object, becomes BadReply
                // rather than a parse exception.
                val obj = runCatching { syncJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    ?: throw TodayException.BadReply()
                TransportReply.Ok(SyncResponse.parse(obj))
            }
            // A rejected token throws instead of returning a reply.
            code == 401 -> throw TodayException.Unauthorized()
            // A 503 body that fails to parse is passed on as null, so an unavailable reply never
            // fails because of its body.
            code == 503 -> TransportReply.unavailable(kotlin.runCatching { syncJson.parseToJsonElement(text) }.getOrNull())
            else -> TransportReply.Other(code, text)
        }
    }
}

/**
 * Runs the call without blocking and gives its status code and body text. A failed call throws its
 * IOException; cancelling the coroutine cancels the call.
 */
private suspend fun Call.await(): Pair<Int, String> = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { cancel() }
    enqueue(
        object : Callback {
            // A network failure resumes the coroutine with the IOException, so send throws it to
            // its caller.
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

            // use closes the response after the body is read; an error while reading becomes the
            // coroutine's exception through runCatching.
            override fun onResponse(call: Call, response: Response) =
                cont.resumeWith(runCatching { response.use { it.code to it.body.string() } })
        },
    )
}
