package live.today.app.data

/** A registered device or CLI. */
data class Device(
    val id: String,
    val name: String,
    val platform: String,
    val kind: DeviceKind,
    val lastSeenAt: Long?,
    val current: Boolean,
)
