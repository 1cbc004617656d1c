package live.today.app.prompts

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import java.time.Instant
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.data.Task

/**
 * Event countdowns: a claimed card about something that starts later is shown as an ongoing
 * notification whose chronometer counts down to the start. The chain is the pending step that,
 * at the start, swaps the countdown for a frozen start notice; it lives in this process, keyed
 * by card id.
 */
object Countdown {
    /** What one countdown shows: the card (for its id and buttons), the texts and the start. */
    data class Plan(val card: PromptCard, val title: String, val body: String, val startsAtMs: Long)

    /** Broadcast action of [dismissedIntent], handled by [PromptActionReceiver]. */
    const val ACTION_DISMISSED = "live.today.app.prompts.COUNTDOWN_DISMISSED"

    /** Marks a posted countdown notification with its card id, so [cancelAll] can find it. */
    private const val EXTRA_CARD = "countdown.card"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Card id → the pending start step. */
    private val chains = ConcurrentHashMap<String, Job>()

    /** Only a card that names a start still ahead can count down; contextual cards never do. */
    fun mayApply(context: Context, card: PromptCard, now: Long): Boolean {
        val at = card.startsAtMs ?: return false
        return !card.contextual && at > now
    }

    /**
     * The countdown for [card], or null when there is none to show: a timer is running (the timer
     * card owns the shade), the task is done, or the start has passed. The task's own day and
     * time win over the card's instant, which was fixed when the reminder was staged.
     */
    fun plan(context: Context, card: PromptCard, now: Long, running: Boolean, task: Task?, zone: ZoneId): Plan? {
        if (running || task?.isDone == true) return null
        val startsAt = task?.let { startOf(it, zone) } ?: card.startsAtMs ?: return null
        if (startsAt <= now) return null
        val title = card.title.ifBlank { task?.title ?: context.getString(R.string.remind_default) }
        val at = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(startsAt).atZone(zone))
        return Plan(card, context.getString(R.string.cd_title, title), context.getString(R.string.cd_body, at), startsAt)
    }

    private fun startOf(task: Task, zone: ZoneId): Long? {
        val day = task.day ?: return null
        val time = task.time?.let { runCatching { LocalTime.parse(it) }.getOrNull() } ?: return null
        return day.atTime(time).atZone(zone).toInstant().toEpochMilli()
    }

    /** (Re)arms the chain: at the start the countdown is replaced by the start notice. */
    fun schedule(context: Context, plan: Plan, nowMs: Long) {
        val app = context.applicationContext
        val id = plan.card.id
        chains.remove(id)?.cancel()
        chains[id] = scope.launch {
            delay(plan.startsAtMs - nowMs)
            // Only this step's own entry is dropped; a newer chain for the id stays.
            chains.remove(id, coroutineContext.job)
            PromptNotifier.showStarted(app, plan)
        }
    }

    /** Stops the chain of card [id]; its notification is left as it is. */
    fun cancelChain(context: Context, id: String) {
        chains.remove(id)?.cancel()
    }

    /** Removes every countdown notification and stops every chain. */
    fun cancelAll(context: Context) {
        context.getSystemService(NotificationManager::class.java)?.activeNotifications
            ?.filter { it.tag == PromptNotifier.TAG }
            ?.mapNotNull { it.notification.extras.getString(EXTRA_CARD) }
            ?.forEach { PromptNotifier.cancel(context, it) }
        chains.keys.forEach { cancelChain(context, it) }
    }

    /** Sent when the user swipes a countdown away: its chain stops, so no start notice follows. */
    fun dismissedIntent(context: Context, id: String): PendingIntent =
        PendingIntent.getBroadcast(context, "dismissed/$id".hashCode(),
            Intent(context, PromptActionReceiver::class.java)
                .setAction(ACTION_DISMISSED)
                .setData(Uri.parse("today://prompt/dismissed/${Uri.encode(id)}")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** The extras that mark a notification as the countdown of [plan]'s card. */
    fun extras(context: Context, plan: Plan, nowMs: Long): Bundle =
        Bundle().apply { putString(EXTRA_CARD, plan.card.id) }

    /** Stops every chain. For tests. */
    fun reset() {
        chains.values.forEach { it.cancel() }
        chains.clear()
    }
}
