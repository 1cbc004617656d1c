package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes, as zero, empty or null.
 */
@Serializable
data class DayCoverageDto(
    val date: String = "",
    val seconds: Double = 0.0,
    val work: Double = 0.0,
    val rest: Double = 0.0,
    val unrecorded: Double = 0.0,
    val importedWork: Double = 0.0,
    val importedRest: Double = 0.0,
    val cells: List<CoverageCellDto> = emptyList(),
    val gaps: List<CoverageGapDto> = emptyList(),
    val unclassified: List<UnclassifiedDto> = emptyList(),
    val restAuto: Double = 0.0,
    val untimedAs: String? = null,
    val autoRest: List<CoverageSpanDto> = emptyList(),
)
