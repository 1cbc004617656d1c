package live.today.app.sync

/** Persisted sync bookkeeping (one record). */
data class SyncMeta(
    val cursor: Long = 0L,
    val lastMutationId: Long = 0L,
    val nextMutationId: Long = 1L,
    val serverOffsetMs: Long = 0L,
    val lastHlc: String? = null,
    val deviceId: String? = null,
)
