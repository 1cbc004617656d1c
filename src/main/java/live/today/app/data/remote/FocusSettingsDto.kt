package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * `/api/settings/focus`: how untimed time counts ("rest" | "unrecorded"); null when absent.
 */
@Serializable
data class FocusSettingsDto(
    val untimedAs: String? = null,
)
