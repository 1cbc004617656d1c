package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so absent keys decode without throwing.
 */
@Serializable
data class LatestReviewDto(
    val note: String? = null,
    val plan: String? = null,
    val at: String? = null,
)
