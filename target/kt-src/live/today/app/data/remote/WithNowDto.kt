package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A response without "now" still decodes, leaving now null.
 */
@Serializable
data class WithNowDto(
    val now: NowDto? = null,
)
