package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only date is required; absent fields decode to defaults, and blocks may hold nulls.
 */
@Serializable
data class FarmDto(
    val date: String,
    val blocks: List<FarmBlockDto?> = emptyList(),
    val restSeconds: Double = 0.0,
    val totalSeconds: Double = 0.0,
    val tasks: List<FarmTaskDto> = emptyList(),
    val coverage: DayCoverageDto? = null,
)
