package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let payloads that omit any of these fields still decode.
 */
@Serializable data class WeekCoverageDto(
    val total: DayCoverageDto = DayCoverageDto(),
    val days: List<DayCoverageDto> = emptyList(),
    val untimedAs: String? = null,
)
