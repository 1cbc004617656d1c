package live.today.app.data.remote

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Only name is required; expiresAt stays raw JSON, so any value type decodes.
 */
@Serializable
data class PairLookupDto(
    val kind: String = "device",
    val name: String,
    val platform: String = "",
    val expiresAt: JsonElement? = null,
)
