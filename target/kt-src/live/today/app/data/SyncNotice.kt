package live.today.app.data

/** A sync notice: whether it was rejected, with optional code, message and mutation. */
data class SyncNotice(val rejected: Boolean, val code: String?, val message: String?, val mutation: String? = null)
