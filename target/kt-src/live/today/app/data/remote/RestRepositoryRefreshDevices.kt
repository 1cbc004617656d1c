package live.today.app.data.remote

import live.today.app.data.TodayException

/**
 * Reloads the account's device list and publishes it to [RestRepository.devicesFlow].
 * A reply that cannot be decoded is reported as [TodayException.BadReply].
 */
internal suspend fun RestRepository.refreshDevices() {
    val text = http.get("/api/devices")
    // SerializationException extends IllegalArgumentException, so any malformed reply becomes
    // BadReply and devicesFlow keeps its previous list.
    val resolved =
        try {
            todayJson.decodeFromString(DevicesDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
    devicesFlow.value = resolved.devices.map(DeviceDto::toDevice)
}
