/*
 * Models the three outcomes of a sync call: a parsed response, a server-unavailable reply with
 * retry data, or any other status with its raw body.
 */
package live.today.app.sync

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/** What a sync call gives back. */
sealed interface TransportReply {
    data class Ok(val body: SyncResponse) : TransportReply

    /** The server is unavailable; retry after [retryAfterMs]. */
    data class Unavailable(val lastMutationId: Long, val retryAfterMs: Long) : TransportReply

    /** Any other reply: its status and body as received. */
    data class Other(val status: Int, val body: String) : TransportReply

    companion object {
        /**
         * A missing body, a body that is not an object, or missing fields fall back to
         * lastMutationId 0 and a 2,000 ms retry.
         */
        fun unavailable(body: JsonElement?): Unavailable {
            val b = body as? JsonObject
            return Unavailable(
                lastMutationId = b?.get("lastMutationId").long() ?: 0,
                retryAfterMs = b?.get("retryAfterMs").long() ?: 2_000,
            )
        }
    }
}
