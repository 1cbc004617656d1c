package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only status is required; token is null whenever the response omits it.
 */
@Serializable
data class PairPollDto(
    val status: String,
    val token: String? = null,
)
