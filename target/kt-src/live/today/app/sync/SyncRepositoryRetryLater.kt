package live.today.app.sync

import kotlinx.coroutines.delay

private class SyncRepositoryRetryLater(private val ms: Long, private val repository: SyncRepository) {
    suspend fun run() {
        delay(ms)
        // Cancelling during delay skips the sync request entirely.
        repository.requestSync(0L)
    }
}
