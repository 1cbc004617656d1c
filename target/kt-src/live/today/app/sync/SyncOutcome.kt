package live.today.app.sync

/**
 * Outcome of one loop cycle.
 */
sealed interface SyncOutcome {
    data class Ok(
        val results: List<ResultItem>,
        val pages: Int,
    ) : SyncOutcome

    /**
     * Retryable, unlike Error; retryAfterMs is the wait before the next attempt.
     */
    data class Unavailable(
        val retryAfterMs: Long,
    ) : SyncOutcome // server unavailable; retry after [retryAfterMs]

    data class Error(
        val status: Int,
        val body: String,
    ) : SyncOutcome // non-retryable

    data class Offline(
        val error: Throwable,
    ) : SyncOutcome // the server couldn't be reached
}
