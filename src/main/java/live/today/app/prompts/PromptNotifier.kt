package live.today.app.prompts

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import live.today.app.MainActivity
import live.today.app.R

/**
 * Native-notification adapter. Every card gets one notification, tagged [TAG] and keyed by the
 * hash of the card id, so later updates for the same card replace it.
 */
object PromptNotifier {
    const val TAG = "reminder" // per-card notifications share this tag, id = card.id.hashCode()

    /**
     * Show the card only if the OS lets us (POST_NOTIFICATIONS granted on 33+), then mark it seen.
     * Returns whether it was shown, so the caller MUST NOT mark "seen" on false.
     */
    fun show(context: Context, card: PromptCard, note: String? = null): Boolean {
        if (!allowed(context)) return false
        notify(context, card.id, build(context, card, note))
        // Marked only after posting. When posting is not allowed, the early return leaves the card
        // unseen so a later pull can offer it again.
        PromptSeen.mark(context, card.id)
        return true
    }

    /** A one-shot follow-up under the SAME per-card id (so it replaces the card). Blank cancels. */
    fun showResult(context: Context, card: PromptCard, line: String) {
        // Blank means nothing to report: the card's notification is removed and its countdown
        // chain is cancelled too.
        if (line.isBlank()) return cancel(context, card.id)
        if (!allowed(context)) return
        val n = base(context, card.title.ifBlank { context.getString(R.string.remind_default) }, open(context))
            .setContentText(line)
            .setStyle(NotificationCompat.BigTextStyle().bigText(line))
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(RESULT_MS) // don't leave a spent one-shot lingering in the shade
            .build()
        // Same tag and id as show, so this replaces the card in place rather than adding a second
        // entry.
        notify(context, card.id, n)
    }

    /** Remove the per-card notification and cancel its countdown chain. */
    fun cancel(context: Context, id: String) {
        context.getSystemService(NotificationManager::class.java)
            ?.cancel(TAG, id.hashCode())
        // This runs even when NotificationManager is unavailable, so the chain is still cancelled.
        Countdown.cancelChain(context, id)
    }

    /**
     * Show an event countdown, mark the card seen and schedule the countdown's next step.
     * The notification itself renders the running countdown through the system chronometer.
     */
    fun showCountdown(context: Context, plan: Countdown.Plan, nowMs: Long): Boolean {
        if (!allowed(context)) return false
        notify(context, plan.card.id, buildCountdown(context, plan, nowMs))
        PromptSeen.mark(context, plan.card.id)
        // Only reached once the countdown is posted; when posting is not allowed, no step is
        // scheduled.
        Countdown.schedule(context, plan, nowMs)
        return true
    }

    /** Redraw an already-visible countdown from the watch plan, preserving its card actions and chain. */
    fun updateCountdown(context: Context, plan: Countdown.Plan, nowMs: Long) {
        if (!allowed(context)) return
        notify(context, plan.card.id, buildCountdown(context, plan, nowMs))
        // Unlike showCountdown, this does not mark the card seen; it only redraws and reschedules.
        Countdown.schedule(context, plan, nowMs)
    }

    /** Replace the countdown with a frozen start notice instead of letting chronometer count upward. */
    fun showStarted(context: Context, plan: Countdown.Plan) {
        if (!allowed(context)) return
        // There is no chronometer and no rescheduling here, and base makes the notice auto-cancel
        // and not ongoing, so the countdown becomes a plain dismissible notice.
        val n = base(context, plan.title, open(context))
            .setContentText(context.getString(R.string.cd_now)).setOnlyAlertOnce(true)
            .also { addButtons(context, it, plan.card) }.build()
        notify(context, plan.card.id, n)
    }

    /**
     * Ongoing and not auto-cancelled while counting; the system chronometer counts down to
     * startsAtMs, and the delete intent reports a dismissal for this card id.
     */
    fun buildCountdown(context: Context, plan: Countdown.Plan, nowMs: Long): Notification =
        base(context, plan.title, open(context))
            .setAutoCancel(false)
            .setOngoing(true).setOnlyAlertOnce(true).setColorized(false)
            .setContentText(plan.body)
            .setWhen(plan.startsAtMs).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true)
            .setDeleteIntent(Countdown.dismissedIntent(context, plan.card.id))
            .addExtras(Countdown.extras(context, plan, nowMs))
            .also { addButtons(context, it, plan.card) }
            .build()

    fun build(context: Context, card: PromptCard, note: String? = null): Notification {
        val title = card.title.ifBlank { context.getString(R.string.remind_default) }
        // Body and note are joined by a newline: body "Pay rent" with note "Offline" gives two
        // lines. A blank body with no note gives an empty string, and no text is set.
        val text = listOfNotNull(card.detail.ifBlank { null }, note).joinToString("\n")
        val b = base(context, title,
            if (note != null) openWithNote(context, card) else open(context))
        if (note != null) b.setOnlyAlertOnce(true)
        // The collapsed view gets only the first line; the expanded BigTextStyle shows all of it.
        if (text.isNotEmpty()) b
            .setContentText(text.substringBefore('\n'))
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
        addButtons(context, b, card)
        return b.build()
    }

    private fun addButtons(context: Context, b: NotificationCompat.Builder, card: PromptCard) {
        // Blank labels are dropped before the cap, so up to MAX_BUTTONS visible buttons remain.
        // needsTask is checked first and wins over the review and gaps ids.
        card.actions.filter { it.label.isNotBlank() }.take(MAX_BUTTONS).forEach { a ->
            b.addAction(0, a.label, when {
                a.needsTask -> pick(context, card, a)
                a.id == OPEN_REVIEW -> review(context, card)
                a.id == FILL_GAPS -> gaps(context, card)
                else -> tap(context, card, a)
            })
        }
    }

    /**
     * The base all notifications share: reminder category, high priority, private visibility with a
     * generic public version that only shows the default title.
     */
    private fun base(context: Context, title: String, content: PendingIntent):
            NotificationCompat.Builder {
        // On a secure lock screen this is shown instead of the real notification, so the card's
        // title and text stay hidden there.
        val public = NotificationCompat.Builder(context, "reminders")
            .setSmallIcon(R.drawable.ic_stat_today)
            .setContentTitle(context.getString(R.string.remind_default)).build()
        // On Android 8+ a notification posted to a channel that does not exist is not shown, so
        // "reminders" must be registered before any post.
        return NotificationCompat.Builder(context, "reminders")
            .setSmallIcon(R.drawable.ic_stat_today)
            .setContentTitle(title).setContentIntent(content).setAutoCancel(true)
            .setCategory(NotificationCompat.CATEGORY_REMINDER).setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPublicVersion(public)
    }

    private fun notify(context: Context, id: String, n: Notification) {
        context.getSystemService(NotificationManager::class.java)
            ?.notify(TAG, id.hashCode(), n)
    }

    /** Can we post at all? On Android 13+ this needs POST_NOTIFICATIONS. */
    fun allowed(context: Context): Boolean =
        Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
            context, Manifest.permission.POST_NOTIFICATIONS,
        ) == PackageManager.PERMISSION_GRANTED

    /**
     * Request code 0 and an Intent with no extras, so every plain open shares one PendingIntent.
     * FLAG_IMMUTABLE states mutability, which Android 12+ requires.
     */
    private fun open(context: Context): PendingIntent =
        PendingIntent.getActivity(context, 0,
            Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** The offline handoff needs the card payload on the launch Intent, so it has a per-card request. */
    private fun openWithNote(context: Context, card: PromptCard): PendingIntent =
        PendingIntent.getActivity(context, "offline/${card.id}".hashCode(),
            PromptLaunch.offlineIntent(context, card),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /**
     * A no-task action: broadcast the card and action id to [PromptActionReceiver]. The data Uri makes
     * the PendingIntent unique per (card, action).
     */
    private fun tap(context: Context, card: PromptCard, a: PromptAction): PendingIntent {
        // Ids are Uri-encoded so a slash or other reserved character in them cannot change the
        // path.
        val intent = Intent(context, PromptActionReceiver::class.java)
            .setData(Uri.parse("today://prompt/tap/${Uri.encode(card.id)}/${Uri.encode(a.id)}"))
            .putExtra("prompt.card", card.toJson())
            .putExtra("prompt.action", a.id)
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent, so the
        // button carries the latest card JSON.
        return PendingIntent.getBroadcast(context, "tap/${card.id}/${a.id}".hashCode(),
            intent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /** Open the in-app review screen for the card. */
    private fun review(context: Context, card: PromptCard): PendingIntent =
        PendingIntent.getActivity(context, "review/${card.id}".hashCode(),
            PromptLaunch.reviewIntent(context, card),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Open the in-app gaps screen for the card. */
    private fun gaps(context: Context, card: PromptCard): PendingIntent =
        PendingIntent.getActivity(context, "gaps/${card.id}".hashCode(),
            PromptLaunch.gapsIntent(context, card),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    /** Open the in-app picker for an action that needs a task. */
    private fun pick(context: Context, card: PromptCard, a: PromptAction): PendingIntent =
        PendingIntent.getActivity(context, "pick/${card.id}/${a.id}".hashCode(),
            PromptLaunch.pickIntent(context, card, a),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

    private const val RESULT_MS = 30_000L
    private const val OPEN_REVIEW = "open_review"
    private const val FILL_GAPS = "fill_gaps"
    private const val MAX_BUTTONS = 3 // OS caps notification actions at 3
}
