package live.today.app.data

/** A span not yet classified. */
data class Unclassified(
    val id: String,
    val label: String,
    val start: String,
    val end: String,
    val startMs: Long,
    val endMs: Long,
    val minutes: Int,
    val uncoveredMinutes: Int,
)
