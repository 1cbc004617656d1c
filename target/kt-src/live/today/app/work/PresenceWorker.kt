package live.today.app.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.prompts.PromptFlow

/**
 * The periodic presence heartbeat: runs the prompt check. Demo mode no-ops.
 */
class PresenceWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        val app = applicationContext as TodayApplication
        // Demo sessions skip the prompt check. Returning success, not retry, queues no backoff
        // attempts.
        if (app.container.session.value is Session.Demo) return Result.success()
        PromptFlow.check(app)
        return Result.success()
    }
}
