package live.today.app.data

import java.time.LocalDate

/** One day's cells, time totals and tasks. */
data class FarmDay(
    val date: LocalDate,
    val cells: List<FarmCell>,
    val totalSeconds: Long,
    val restSeconds: Long,
    val tasks: List<FarmTask>,
    /** Per-cell coverage provenance; null when not available. */
    val coverage: DayCoverage? = null,
)
