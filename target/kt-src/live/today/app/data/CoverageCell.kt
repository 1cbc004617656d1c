package live.today.app.data

/** A timeline cell kind with its provenance flags: [imported] and [auto]. */
data class CoverageCell(
    val kind: FarmCell,
    val imported: Boolean = false,
    val auto: Boolean = false,
)
