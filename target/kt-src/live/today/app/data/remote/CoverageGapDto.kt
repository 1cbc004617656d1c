package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** A gap in coverage between [start] and [end], with per-device minutes and the top apps seen. */
@Serializable
data class CoverageGapDto(
    val start: String = "",
    val end: String = "",
    val minutes: Int = 0,
    val startIso: String = "",
    val endIso: String = "",
    val phoneMinutes: Int? = null,
    val computerMinutes: Int? = null,
    val topApps: List<TopAppDto> = emptyList(),
)
