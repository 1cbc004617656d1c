package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A week's review: the week's numbers and the latest saved review note; a missing note decodes
 * as an empty [LatestReviewDto].
 */
@Serializable
data class ReviewDto(
    val stats: WeekStatsDto,
    val latest: LatestReviewDto = LatestReviewDto(),
)
