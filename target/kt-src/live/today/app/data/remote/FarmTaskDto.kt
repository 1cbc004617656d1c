package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept JSON that omits these fields; children nest recursively.
 */
@Serializable
data class FarmTaskDto(
    val id: String,
    val title: String,
    val category: String? = null,
    val seconds: Double = 0.0,
    val firstAt: String = "",
    val children: List<FarmTaskDto> = emptyList(),
)
