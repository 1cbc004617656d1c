package live.today.app.data

import kotlin.Pair

/**
 * One stretch of time between tasks: [start]/[end] are "HH:mm" strings. Every field
 * below [minutes] defaults to its null/empty value so callers can leave that data out.
 */
data class Gap(
    val start: String,
    val end: String,
    /** Epoch millis of this window's start/end; the numeric form of [start]/[end]. */
    val startMs: Long,
    val endMs: Long,
    val minutes: Int,
    val phoneMinutes: Int? = null,
    val computerMinutes: Int? = null,
    val topApps: List<Pair<String, Int>> = emptyList(),
    val around: List<TaskRef> = emptyList(),
)
