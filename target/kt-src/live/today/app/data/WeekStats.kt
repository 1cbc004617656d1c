package live.today.app.data

import java.time.LocalDate

/**
 * The week's statistics.
 */
data class WeekStats(
    val weekStart: LocalDate,
    val completed: Int,
    val focusedMinutes: Int,
    val restMinutes: Int,
    val sessions: Int,
    val byCategory: List<Pair<String, Int>>,
    val pomodoros: Int? = null,
    /** What this week's mix is built from. */
    val coverage: WeekCoverage? = null,
)
