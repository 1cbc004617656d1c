package live.today.app.data

/** A device label for the current session. */
data class DeviceLabel(
    val name: String,
    val platform: String,
)
