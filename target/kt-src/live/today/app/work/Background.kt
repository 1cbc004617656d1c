package live.today.app.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit
import live.today.app.data.local.LocalPrefs
import live.today.app.reminders.ReminderScheduler

/**
 * Schedules all background work against the application [WorkManager].
 * All work is unique by name and requires a network connection.
 */
object Background {
    private const val SYNC = "today.sync"
    private const val USAGE_NOW = "today.usage.now"
    private const val USAGE_HOURLY = "today.usage.hourly"
    private const val PRESENCE = "today.presence"

    /**
     * Shared by every request, so work waits for a connection instead of running offline.
     */
    private val online = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    /**
     * A sync could not reach the backend. Retry when we are online, with
     * exponential backoff. `KEEP` makes re-triggering cheap.
     */
    fun syncWhenOnline(context: Context) {
        val work = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(online)
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniqueWork(SYNC, ExistingWorkPolicy.KEEP, work)
    }

    /** Upload pending usage samples in the background (opt-in only). */
    fun uploadUsageNow(context: Context) {
        val local = LocalPrefs(context)
        if (!local.uploadUsage) return
        val work = OneTimeWorkRequestBuilder<UsageUploadWorker>()
            .setConstraints(online)
            .build()
        // REPLACE drops any pending upload request, so at most one immediate upload stays queued.
        WorkManager.getInstance(context)
            .enqueueUniqueWork(USAGE_NOW, ExistingWorkPolicy.REPLACE, work)
    }

    /** Called once a backend session exists — the work runs the prompt flow. */
    fun sessionStarted(context: Context) {
        // Brings the hourly upload schedule in line with the stored opt-in flag on every session
        // start.
        applyUsageUpload(context)
        // Presence heartbeat every 15 minutes.
        // KEEP: re-running is a cheap no-op, not a new job.
        val presence = PeriodicWorkRequestBuilder<PresenceWorker>(15, TimeUnit.MINUTES)
            .setConstraints(online)
            .build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(PRESENCE, ExistingPeriodicWorkPolicy.KEEP, presence)
    }

    /** Schedule hourly uploads or cancel them, per the explicit opt-in flag. */
    fun applyUsageUpload(context: Context) {
        val wm = WorkManager.getInstance(context)
        if (LocalPrefs(context).uploadUsage) {
            val hourly = PeriodicWorkRequestBuilder<UsageUploadWorker>(1, TimeUnit.HOURS)
                .setConstraints(online)
                .build()
            // KEEP leaves an existing hourly schedule alone, so repeated calls don't restart its
            // period.
            wm.enqueueUniquePeriodicWork(USAGE_HOURLY, ExistingPeriodicWorkPolicy.KEEP, hourly)
        } else {
            wm.cancelUniqueWork(USAGE_HOURLY)
            // Opting out also drops an immediate upload that is still queued.
            wm.cancelUniqueWork(USAGE_NOW)
        }
    }

    /** Set the opt-in flag, reschedule, and flush pending samples now if turning on. */
    fun setUsageUpload(context: Context, on: Boolean) {
        // Stored first because applyUsageUpload and uploadUsageNow both read the flag back from
        // LocalPrefs.
        LocalPrefs(context).uploadUsage = on
        applyUsageUpload(context)
        if (on) uploadUsageNow(context)
    }

    /** Cancel all scheduled work and reminder alarms. */
    fun sessionEnded(context: Context) {
        val wm = WorkManager.getInstance(context)
        // Must list every unique work name above so nothing outlives the session.
        listOf(SYNC, USAGE_NOW, USAGE_HOURLY, PRESENCE).forEach { wm.cancelUniqueWork(it) }
        ReminderScheduler.cancelAll(context)
    }
}
