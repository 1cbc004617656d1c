package live.today.app.usage

/**
 * Only package, label and millis are required; other fields default to absent or empty.
 */
data class AppUsage(
    val packageName: String,
    val label: String,
    val millis: Long,
    val opens: Int = 0,
    val firstUsed: Long? = null,
    val lastUsed: Long? = null,
    val spans: List<Interval> = emptyList(),
)
