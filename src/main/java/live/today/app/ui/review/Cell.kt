package live.today.app.ui.review

/** One ledger cell. [sub]: optional secondary line. */
data class Cell(val n: String, val label: String, val sub: String? = null)
