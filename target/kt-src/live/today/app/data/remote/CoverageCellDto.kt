package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** One coverage cell: its kind and whether it was imported or captured automatically. */
@Serializable
data class CoverageCellDto(
    val kind: String = "none",
    val imported: Boolean = false,
    val auto: Boolean = false,
)
