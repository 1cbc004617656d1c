package live.today.app.work

import android.content.Context
import live.today.app.reminders.ReminderScheduler
import live.today.app.sync.ReminderAlarm
import live.today.app.sync.SyncHooks

/**
 * Android-side hooks for the sync layer: retrying a sync when connectivity
 * returns, kicking the usage sample uploader on foreground, and scheduling
 * the reminder alarms.
 */
class AndroidSyncHooks(private val context: Context) : SyncHooks {
    /**
     * Both hooks only enqueue work. A pending sync retry absorbs repeats, and uploads need the
     * user's opt-in.
     */
    override fun retryWhenOnline() = Background.syncWhenOnline(context)
    override fun foreground() = Background.uploadUsageNow(context)
    override fun reminders(alarms: List<ReminderAlarm>) = ReminderScheduler.sync(context, alarms)
}
