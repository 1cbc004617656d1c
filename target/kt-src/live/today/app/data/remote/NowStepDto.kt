package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only id, title and rootId are required; absent fields take defaults.
 */
@Serializable
data class NowStepDto(
    val id: String,
    val title: String,
    val rootId: String,
    val crumb: List<String> = emptyList(),
    val index: Int = 1,
    val total: Int = 1,
    val totalSeconds: Int = 0,
    val hasNext: Boolean = false,
)
