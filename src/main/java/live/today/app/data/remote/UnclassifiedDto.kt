package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * A span not yet classified; like [CoverageSpanDto], absent keys decode to empty strings and zero.
 */
@Serializable
data class UnclassifiedDto(
    val id: String = "",
    val label: String = "",
    val start: String = "",
    val end: String = "",
    val minutes: Int = 0,
    val uncoveredMinutes: Int = 0,
    val startIso: String = "",
    val endIso: String = "",
)
