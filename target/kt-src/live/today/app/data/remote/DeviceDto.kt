package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Wire format for a single device entry.
 *
 * `kind` defaults to `device`; `lastSeenAt` is `null` when no timestamp was
 * sent.
 */
@Serializable
data class DeviceDto(
    val id: String,
    val name: String,
    val platform: String = "",
    val kind: String = "device",
    val lastSeenAt: String? = null,
    val current: Boolean = false,
)
