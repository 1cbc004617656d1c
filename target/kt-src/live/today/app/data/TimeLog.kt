package live.today.app.data

import java.time.LocalDate

/**
 * Time logged by hand, optionally against a task. `rest` marks the entry as a break.
 */
data class TimeLog(
    /** Local calendar day it's credited to. */
    val date: LocalDate,
    val start: String,
    val end: String,
    val taskId: String? = null,
    val label: String = "",
    val rest: Boolean = false,
)
