package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only weekStart is required; missing counts decode as zero, lists empty, coverage null.
 */
@Serializable
data class WeekStatsDto(
    val weekStart: String,
    val completed: Int = 0,
    val focusedMinutes: Int = 0,
    val restMinutes: Int = 0,
    val sessions: Int = 0,
    val byCategory: List<CategoryMinutesDto> = emptyList(),
    val coverage: WeekCoverageDto? = null,
)
