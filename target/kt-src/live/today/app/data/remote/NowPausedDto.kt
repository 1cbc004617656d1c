package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Only taskId and title are required; missing fields decode to their defaults.
 */
@Serializable
data class NowPausedDto(
    val sessionId: String? = null,
    val taskId: String,
    val title: String,
    val crumb: List<String> = emptyList(),
    val totalSeconds: Int = 0,
    val rootId: String? = null,
    val index: Int = 0,
    val total: Int = 0,
    val hasNext: Boolean = false,
)
