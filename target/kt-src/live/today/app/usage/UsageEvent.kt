package live.today.app.usage

/**
 * pkg and cls default to empty, so an event may omit them.
 */
data class UsageEvent(
    val at: Long,
    val kind: UsageKind,
    val pkg: String = "",
    val cls: String = "",
)
