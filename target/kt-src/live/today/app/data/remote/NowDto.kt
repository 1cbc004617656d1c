package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Defaults let absent fields decode; a missing kind reads as "idle".
 */
@Serializable
data class NowDto(
    val kind: String = "idle",
    val step: NowStepDto? = null,
    val paused: NowPausedDto? = null,
    val pausedSession: FocusSessionDto? = null,
    val session: FocusSessionDto? = null,
    val front: NowFrontDto? = null,
    val idleSince: String? = null,
)
