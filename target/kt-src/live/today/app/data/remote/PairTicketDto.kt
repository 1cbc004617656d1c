package live.today.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * expiresAt stays raw JSON so any value shape decodes; absent means null.
 */
@Serializable
data class PairTicketDto(
    val requestId: String,
    val code: String,
    val pollSecret: String,
    val expiresAt: JsonElement? = null,
)
