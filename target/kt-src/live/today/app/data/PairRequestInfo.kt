package live.today.app.data

/**
 * Who asked to pair: name, platform, whether it is an agent, and expiry time.
 */
data class PairRequestInfo(
    val isAgent: Boolean,
    val name: String,
    val platform: String,
    val expiresAt: Long,
)
