package live.today.app.data

/**
 * One pairing request, found by requestId, with its code, poll secret and expiry.
 */
data class PairTicket(
    val requestId: String,
    val code: String,
    val pollSecret: String,
    val expiresAt: Long,
)
