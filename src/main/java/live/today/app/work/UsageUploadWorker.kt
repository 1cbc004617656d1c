package live.today.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/**
 * The usage upload that the "upload usage" switch schedules. This client names no server
 * endpoint for usage, so the work has nowhere to send to: it ends at once, sends nothing and
 * leaves the last-upload time unset.
 */
class UsageUploadWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result = Result.success()
}
