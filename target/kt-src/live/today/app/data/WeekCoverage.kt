package live.today.app.data

/**
 * Per-week totals, imported work and rest amounts, and each day's shares.
 */
data class WeekCoverage(val total: Shares, val importedWork: Long, val importedRest: Long, val days: List<DayShares>)
