package live.today.app.data

/**
 * A pairing request is PENDING until it is APPROVED, DENIED or EXPIRED.
 */
enum class PairStatus { PENDING, APPROVED, DENIED, EXPIRED }
