package live.today.app.data

/** Coverage of one day: shares, imported totals and per-cell detail. */
data class DayCoverage(
    /** Coverage shares. */
    val shares: Shares,
    /** Seconds covered by imported work / imported rest. */
    val importedWork: Long,
    val importedRest: Long,
    val cells: List<CoverageCell>,
    val gaps: List<Gap>,
    /** Blocks left unclassified. */
    val unclassified: List<Unclassified> = emptyList(),
    /** Spans marked as rest automatically. */
    val autoRest: List<Gap> = emptyList(),
)
