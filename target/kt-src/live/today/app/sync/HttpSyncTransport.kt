package live.today.app.sync

import kotlinx.serialization.json.JsonObject
import live.today.app.data.TodayException
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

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
                // A 200 whose body isn't JSON, or isn't a JSON object, is a bad reply rather than
                // Ok.
                val obj = runCatching { syncJson.parseToJsonElement(text) as? JsonObject }.getOrNull()
                    ?: throw TodayException.BadReply()
                TransportReply.Ok(SyncResponse.parse(obj))
            }
            // A 401 is thrown rather than returned as Other.
            code == 401 -> throw TodayException.Unauthorized()
            // A 503 body is parsed leniently. Non-JSON text passes null.
            code == 503 -> TransportReply.unavailable(kotlin.runCatching { syncJson.parseToJsonElement(text) }.getOrNull())
            else -> TransportReply.Other(code, text)
        }
    }
}
