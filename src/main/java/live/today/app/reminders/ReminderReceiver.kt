package live.today.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import live.today.app.prompts.PromptFlow

/**
 * Receives the reminder alarms [ReminderScheduler] sets and hands each to the prompt flow. After
 * a reboot, which drops every alarm, it registers the staged alarms again.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            ReminderScheduler.rescheduleAll(context)
            return
        }
        val alarm = ReminderScheduler.alarmOf(intent) ?: return
        val attempt = intent.getIntExtra(ReminderScheduler.EXTRA_ATTEMPT, 0)
        // goAsync lets the claim run on after onReceive returns.
        val pending = goAsync()
        val app = context.applicationContext
        PromptFlow.launch(pending) { PromptFlow.onAlarm(app, alarm, attempt) }
    }
}
