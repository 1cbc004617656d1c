package live.today.app.data.remote

import kotlinx.serialization.Serializable

/** Wire format for a list of devices. */
@Serializable
data class DevicesDto(
    val devices: List<DeviceDto> = emptyList(),
)
