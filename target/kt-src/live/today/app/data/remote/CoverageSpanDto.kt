package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when keys are absent, yielding empty strings and zero.
 */
@Serializable
data class CoverageSpanDto(
    val start: String = "",
    val end: String = "",
    val minutes: Int = 0,
    val startIso: String = "",
    val endIso: String = "",
)
