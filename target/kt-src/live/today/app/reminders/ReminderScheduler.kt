package live.today.app.reminders

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import live.today.app.R
import live.today.app.prompts.PromptCard
import live.today.app.sync.ReminderAlarm

/**
 * Exact AlarmManager scheduler for the reminder prompts the sync service returns.
 *
 * When exact alarms are not permitted, an inexact setAndAllowWhileIdle alarm is
 * used instead.
 *
 * State: prefs "today.reminders" holds the staged id → encoded alarm; the
 * encoding is the sync payload, so "is this prompt already scheduled?" is a
 * string compare and rescheduleAll reads the prefs alone.
 */
object ReminderScheduler {
    private const val PREFS = "today.reminders"

    const val MAX_ALARMS = 400

    const val EXTRA_TITLE = "title"
    const val EXTRA_DETAIL = "detail"
    const val EXTRA_ACTIONS = "actions"
    const val EXTRA_TASK = "taskId"
    const val EXTRA_KIND = "kind"
    const val EXTRA_TEXT = "text"
    const val EXTRA_ATTEMPT = "attempt"

    /** Field separator of the encoded alarms; stripped from every field. */
    private const val SEP = '\u0001'

    /**
     * Keeps a field's own text from adding a split point. For example, "a" + SEP + "b" is stored
     * as "a b".
     */
    private fun clean(s: String?): String = s?.replace(SEP, ' ') ?: ""

    /** Encoded as: atMs \x01 text \x01 title \x01 detail \x01 actions \x01 taskId
     *  \x01 kind. Optional fields are empty strings. */
    private fun encode(a: ReminderAlarm): String =
        listOf(a.atMs.toString(), clean(a.text), clean(a.title), clean(a.detail), clean(a.actions), clean(a.taskId), clean(a.kind))
            .joinToString(SEP.toString())

    /** Needs at least atMs and text; a missing or empty optional field decodes as null. */
    private fun decode(id: String, v: String): ReminderAlarm? {
        val parts = v.split(SEP)
        // Entries that fail to decode are dropped, and rescheduleAll then rewrites the prefs
        // without them.
        if (parts.size < 2) return null
        val ms = parts[0].toLongOrNull() ?: return null
        return ReminderAlarm(
            id = id,
            atMs = ms,
            text = parts[1],
            title = parts.getOrNull(2)?.takeIf { it.isNotEmpty() },
            detail = parts.getOrNull(3)?.takeIf { it.isNotEmpty() },
            actions = parts.getOrNull(4)?.takeIf { it.isNotEmpty() },
            taskId = parts.getOrNull(5)?.takeIf { it.isNotEmpty() },
            kind = parts.getOrNull(6)?.takeIf { it.isNotEmpty() },
        )
    }

    internal fun alarmOf(intent: Intent): ReminderAlarm? {
        // The id was Uri.encode'd into the path; lastPathSegment returns it decoded.
        val id = intent.data?.lastPathSegment ?: return null
        return ReminderAlarm(
            id = id,
            atMs = 0L,
            text = intent.getStringExtra(EXTRA_TEXT) ?: "",
            title = intent.getStringExtra(EXTRA_TITLE)?.takeIf { it.isNotEmpty() },
            detail = intent.getStringExtra(EXTRA_DETAIL)?.takeIf { it.isNotEmpty() },
            actions = intent.getStringExtra(EXTRA_ACTIONS)?.takeIf { it.isNotEmpty() },
            taskId = intent.getStringExtra(EXTRA_TASK)?.takeIf { it.isNotEmpty() },
            kind = intent.getStringExtra(EXTRA_KIND)?.takeIf { it.isNotEmpty() },
        )
    }

    internal fun cardOf(context: Context, a: ReminderAlarm): PromptCard =
        PromptCard(
            id = a.id,
            kind = a.kind ?: "due",
            title = a.title ?: a.text.takeIf { it.isNotBlank() }
                ?: context.getString(R.string.remind_default),
            detail = a.detail ?: "",
            actions = PromptCard.actionsOfText(a.actions),
            taskId = a.taskId,
        )

    /**
     * This changes only the registered alarm; the staged prefs keep their earlier entry.
     */
    internal fun claimAgain(context: Context, a: ReminderAlarm, atMs: Long, attempt: Int) {
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        schedule(context, am, a.copy(atMs = atMs), attempt)
    }

    /** Whether the staged alarms were registered with AlarmManager since this
     *  process started; if so, unchanged staged entries are not re-registered. */
    @Volatile
    private var registeredInProcess = false

    /**
     * After a reset, the next sync or rescheduleAll registers every alarm again instead of
     * trusting the staged entries.
     */
    internal fun processStarted() { registeredInProcess = false }

    /** Make the staged prefs match `alarms`: changed/removed ids are cancelled
     *  and changed/added ids re-registered, while ids whose staged encoding is
     *  unchanged keep their existing pending intent. */
    @Synchronized
    fun sync(context: Context, alarms: List<ReminderAlarm>) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val staged: Map<String, String> =
            prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { k to it } }.toMap()
        val now = System.currentTimeMillis()
        // Past alarms are dropped, and sorting before distinctBy keeps the earliest entry of a
        // repeated id. The cap then keeps the 400 soonest.
        val desired = alarms.filter { it.atMs > now }.sortedBy { it.atMs }
            .distinctBy { it.id }.take(MAX_ALARMS).associateBy { it.id }
        val am = context.getSystemService(AlarmManager::class.java) ?: return

        for ((id, encoded) in staged) {
            val alarm = desired[id]
            // An id whose staged encoding still matches keeps its pending intent. Every other
            // staged id is cancelled, including ids no longer desired.
            if (alarm != null && encode(alarm) == encoded) continue
            cancel(context, am, id)
        }

        // Only an alarm registered in this process with an unchanged encoding skips schedule(). An
        // alarm that fails to schedule is left out of ok, so it is not staged and the next sync
        // tries it again.
        val ok = desired.values.filter { alarm ->
            (registeredInProcess && staged[alarm.id] == encode(alarm)) || schedule(context, am, alarm)
        }
        registeredInProcess = true
        // The editor applies clear() before the puts, so the staged prefs end up holding exactly
        // the alarms in ok.
        prefs.edit().clear().apply { ok.forEach { putString(it.id, encode(it)) } }.apply()
    }

    /** Re-register everything from staged prefs without waiting for a server pull;
     *  it never touches the network. */
    @Synchronized
    fun rescheduleAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val now = System.currentTimeMillis()
        val staged = prefs.all.mapNotNull { (k, v) -> (v as? String)?.let { decode(k, it) } }
        val am = context.getSystemService(AlarmManager::class.java) ?: return
        // Like sync, alarms that fail to register are left out of the rewritten prefs.
        val ok = staged.filter { it.atMs > now }.sortedBy { it.atMs }.take(MAX_ALARMS).filter { schedule(context, am, it) }
        registeredInProcess = true
        prefs.edit().clear().apply { ok.forEach { putString(it.id, encode(it)) } }.apply()
    }

    /** Cancel all staged alarms and their PendingIntents, then clear the staged prefs. */
    @Synchronized
    fun cancelAll(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val am = context.getSystemService(AlarmManager::class.java)
            // Without an AlarmManager the staged prefs are still cleared, but nothing is
            // cancelled.
            if (am != null) prefs.all.keys.forEach { cancel(context, am, it) }
        prefs.edit().clear().apply()
    }

    /**
     * This removes the staged entry only; any registered alarm stays.
     */
    internal fun forget(context: Context, id: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(id).apply()
    }

    private fun intent(context: Context, id: String): Intent =
        Intent(context, ReminderReceiver::class.java)
            .setData(Uri.parse("today://reminder/" + Uri.encode(id)))

    private fun schedule(
        context: Context,
        am: AlarmManager,
        a: ReminderAlarm,
        attempt: Int = 0,
    ): Boolean {
        // The data URI built from the id is what tells these PendingIntents apart, so two ids with
        // the same hashCode do not collide. FLAG_UPDATE_CURRENT replaces the extras of an existing
        // one.
        val pi = PendingIntent.getBroadcast(
            context, a.id.hashCode(),
            intent(context, a.id).putExtra(EXTRA_TEXT, a.text).putExtra(EXTRA_ATTEMPT, attempt).also { i ->
                a.title?.let { i.putExtra(EXTRA_TITLE, it) }
                a.detail?.let { i.putExtra(EXTRA_DETAIL, it) }
                a.actions?.let { i.putExtra(EXTRA_ACTIONS, it) }
                a.taskId?.let { i.putExtra(EXTRA_TASK, it) }
                a.kind?.let { i.putExtra(EXTRA_KIND, it) }
            },
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return try {
            // canScheduleExactAlarms() can change at runtime, so it is checked on every attempt.
            if (Build.VERSION.SDK_INT >= 31 && !am.canScheduleExactAlarms()) {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.atMs, pi)
            } else {
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.atMs, pi)
            }
            true
        } catch (e: SecurityException) {
            // Exact alarms were refused: fall back to an inexact alarm.
            runCatching { am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, a.atMs, pi) }.isSuccess
        } catch (e: IllegalStateException) {
            // Returning false keeps this alarm out of the staged prefs.
            false
        }
    }

    private fun cancel(context: Context, am: AlarmManager, id: String) {
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so cancelling an
        // unknown id does nothing. The request code and data must match schedule().
        val pi = PendingIntent.getBroadcast(
            context, id.hashCode(), intent(context, id),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        ) ?: return
        am.cancel(pi)
        pi.cancel()
    }
}
