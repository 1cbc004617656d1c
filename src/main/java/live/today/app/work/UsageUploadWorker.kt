package live.today.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.sync.SyncRepository
import live.today.app.usage.AndroidUsageSource
import live.today.app.usage.UploadOutcome
import live.today.app.usage.UploadPlan

/**
 * The usage upload that the "upload usage" switch schedules (now and hourly). Signed in with
 * usage access, it replays the local days [UploadPlan] names from the phone's usage events and
 * sends them through [SyncRepository.uploadUsage]; an upload that went through sets the last
 * upload time, and the last full one when it sent all [UploadPlan.DAYS].
 *
 *   - DONE   → done.
 *   - RETRY  → retry (no connection, or a 5xx).
 *   - FAILED → failed.
 *
 * Signed out, in the demo or without usage access there is nothing to send: done.
 */
class UsageUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as TodayApplication
        // As in SyncWorker: a session still loading is waited for (up to 10 s), else retried.
        val session = withTimeoutOrNull(10_000) {
            app.container.session.first { it !is Session.Loading }
        } ?: return Result.retry()
        val repo = (session as? Session.Remote)?.repo as? SyncRepository ?: return Result.success()
        val usage = AndroidUsageSource(app)
        if (!usage.hasAccess()) return Result.success()
        val prefs = app.container.prefs
        val now = app.container.clock.now()
        val count = UploadPlan.days(now, prefs.lastFullUsageUpload)
        return when (repo.uploadUsage(usage.days(count, now))) {
            UploadOutcome.DONE -> {
                prefs.lastUsageUpload = now
                if (count == UploadPlan.DAYS) prefs.lastFullUsageUpload = now
                Result.success()
            }
            UploadOutcome.RETRY -> Result.retry()
            UploadOutcome.FAILED -> Result.failure()
        }
    }
}
