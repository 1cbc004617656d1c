package live.today.app.data

import java.time.LocalDate

/**
 * Imported totals default to 0, so callers with only shares can omit them.
 */
data class DayShares(
    val date: LocalDate,
    val shares: Shares,
    /** Seconds covered by imported work / imported rest. */
    val importedWork: Long = 0,
    val importedRest: Long = 0,
)
