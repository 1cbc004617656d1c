package live.today.app.data

/**
 * A week review = the stats + the review text + save state.
 *
 * [authorDeviceId]/[savedAt] tell which device wrote the review and when.
 * Both default to null.
 */
data class WeekReview(
    val stats: WeekStats,
    val text: ReviewText,
    val savedThisWeek: Boolean,
    val authorDeviceId: String? = null,
    val savedAt: Long? = null,
    /** Number of saved versions. */
    val versions: Int = 0,
    val lastPlan: List<String> = emptyList(),
)
