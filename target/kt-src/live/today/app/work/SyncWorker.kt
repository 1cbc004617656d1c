package live.today.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.sync.SyncOutcome
import live.today.app.sync.SyncRepository

/**
 * Runs when a sync could not reach the backend and we are online again.
 *
 * The backend is reached only through [SyncRepository.syncOnce].
 *
 *   - Ok / Error            → done.
 *   - Offline / Unavailable → retry.
 */
class SyncWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as TodayApplication
        // A queued retry can land before the session has finished loading —
        // wait for it (up to 10 s), otherwise retry later.
        val session = withTimeoutOrNull(10_000) {
            app.container.session.first { it !is Session.Loading }
        } ?: return Result.retry()
        // Non-remote sessions give null here. They end as success below without syncing.
        val repo = (session as? Session.Remote)?.repo

        if (repo is SyncRepository) {
            // Error counts as done. Only Offline and Unavailable go back through WorkManager's
            // backoff.
            when (repo.syncOnce()) {
                is SyncOutcome.Offline, is SyncOutcome.Unavailable -> return Result.retry()
                is SyncOutcome.Ok, is SyncOutcome.Error -> Unit
            }
        }
        return Result.success()
    }
}
