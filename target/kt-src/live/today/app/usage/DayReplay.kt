package live.today.app.usage

/**
 * Per-app days keyed by string, beside phone-wide in-use intervals.
 */
data class DayReplay(
    val apps: Map<String, AppDay>,
    val inUse: List<Interval>,
    val screenKnown: Boolean,
)
