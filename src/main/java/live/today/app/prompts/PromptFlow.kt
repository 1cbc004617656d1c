package live.today.app.prompts

import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import java.time.DateTimeException
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import live.today.app.R
import live.today.app.data.Change
import live.today.app.data.TaskEdit
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.reminders.ReminderScheduler
import live.today.app.sync.ReminderAlarm
import live.today.app.usage.AndroidUsageSource

/**
 * Everything that happens around a prompt: the alarm, the notification
 * buttons, app opens and the periodic check.
 *
 * The flow scope is a singleton rather than a `CoroutineScope` owned by the
 * call, so a caller that loses its reference cannot cancel work that is
 * already running.
 */
object PromptFlow {
    private const val MAX_RECLAIMS = 3
    private const val OPEN_REPORT_GAP_MS = 60_000L

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Prompt ids whose button action is still running. */
    private val inFlight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** The most recently launched flow job. */
    @Volatile
    var last: Job? = null
        private set

    /**
     * Runs [block] on the flow scope and finishes the receiver's pending
     * result once the work is done, has failed or was cancelled.
     */
    fun launch(pending: BroadcastReceiver.PendingResult?, block: suspend () -> Unit) {
        // Only the most recent job is kept here; launching another replaces it, so earlier jobs
        // are no longer reachable through this field.
        last = scope.launch {
            try {
                block()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it ends the coroutine instead of being logged
                // as a flow failure.
                throw e
            } catch (e: Throwable) {
                Log.w("tooo", "prompt flow failed", e)
            } finally {
                // Finishing in finally releases the broadcast's pending result on every outcome,
                // including cancellation.
                pending?.finish()
            }
        }
    }

    // ---------------------------------------------------------------- alarm

    suspend fun onAlarm(context: Context, alarm: ReminderAlarm, attempt: Int) {
        val card = ReminderScheduler.cardOf(context, alarm)
        val claim = try {
            // A missing claim api is treated the same as a failed claim.
            PromptRuntime.claimApi(context)?.claim(alarm.id) ?: Claim.Failed
        } catch (e: Exception) {
            Log.w("tooo", "claim failed", e)
            Claim.Failed
        }
        when (claim) {
            is Claim.Show -> showClaimed(context, claim.card)
            // Ask again later, a limited number of times.
            is Claim.Hide -> if (attempt < MAX_RECLAIMS) {
                claim.retryAtMs?.let { retry ->
                    if (retry > PromptRuntime.clock.now()) {
                        ReminderScheduler.claimAgain(context, alarm, retry, attempt + 1)
                    }
                }
            }
            // Without a claim only non-contextual cards are shown.
            Claim.Failed -> if (!card.contextual) PromptNotifier.show(context, card)
        }
    }

    private suspend fun showClaimed(context: Context, card: PromptCard) {
        val now = PromptRuntime.clock.now()
        if (!Countdown.mayApply(context, card, now)) {
            PromptNotifier.show(context, card)
            return
        }
        val repository = PromptRuntime.repository(context)
        val task = card.taskId?.let { id ->
            // A slow lookup must not hold the whole reminder hostage.
            withTimeoutOrNull(1_000) { repository?.task(id)?.first() }
        }
        // A timer counts as running when its front entry is non-null.
        val running = repository?.timers?.value?.front != null
        val zone = repository?.zone ?: ZoneId.systemDefault()
        val plan = Countdown.plan(context, card, now, running, task, zone)
        // Anything the planner cannot do falls back to the plain card.
        if (plan == null || !PromptNotifier.showCountdown(context, plan, now)) {
            PromptNotifier.show(context, card)
        }
    }

    // ---------------------------------------------------------------- button

    /**
     * A button pressed on a prompt notification. A second tap on the same
     * prompt is ignored while the first is still running.
     */
    suspend fun onTap(context: Context, card: PromptCard, action: String) {
        // add returns false when the id is already present, which is how a second tap is dropped.
        if (!inFlight.add(card.id)) return
        // The countdown chain is cancelled before the action runs, so it stays cancelled even if
        // the action then fails.
        Countdown.cancelChain(context, card.id)
        try {
            tap(context, card, action)
        } finally {
            // Removing in finally means a failed or cancelled tap does not block later taps on the
            // same prompt.
            inFlight.remove(card.id)
        }
    }

    private suspend fun tap(context: Context, card: PromptCard, action: String) {
        val repository = PromptRuntime.repository(context)
        // The act api is only needed when there is no local repository.
        val api = if (repository == null) PromptRuntime.actApi(context) else null
        if (repository == null && api == null) {
            PromptNotifier.cancel(context, card.id)
            return
        }
        try {
            val result = repository?.actPrompt(card.id, action, null)
                ?: api!!.act(card.id, action, null)
            PromptNotifier.showResult(context, card, result.result)
        } catch (e: TodayException) {
            when {
                // Gone, or already answered elsewhere.
                e is TodayException.NotFound || (e is TodayException.Server && e.code == 409) ->
                    PromptNotifier.cancel(context, card.id)
                else -> when {
                    // The server answered with an error; nothing is retried.
                    !unreachable(e) ->
                        PromptNotifier.show(context, card, context.getString(R.string.err_generic))
                    // Without a local repository there is nowhere to queue the action.
                    repository == null ->
                        PromptNotifier.show(context, card, context.getString(R.string.prompt_note_offline))
                    // Reached only for unreachable errors with a local repository present; a false
                    // result falls through to the offline note.
                    queueLocally(repository, card, action) ->
                        PromptNotifier.showResult(context, card, context.getString(R.string.prompt_queued))
                    else ->
                        // The action could not be queued locally.
                        PromptNotifier.show(context, card, context.getString(R.string.prompt_note_offline))
                }
            }
        }
    }

    // --------------------------------------------------- open / check / pull

    /** Process-local dedupe of open reports. */
    @Volatile private var lastOpenReport = 0L

    /** Resets the open-report dedupe. */
    fun forgetOpenReport() {
        // With the stamp at zero, the next appOpened reports immediately once the clock is past
        // the gap.
        lastOpenReport = 0L
    }

    fun appOpened(context: Context) {
        val now = PromptRuntime.clock.now()
        // With a 60 s gap, opens at 0 s and 30 s report once, and an open at 60 s reports again.
        if (now - lastOpenReport < OPEN_REPORT_GAP_MS) return
        // The stamp is set before the launch, so a report that fails still suppresses further
        // reports for the gap.
        lastOpenReport = now
        // The coroutine can outlive the caller, so only the application context is captured.
        val applicationContext = context.applicationContext
        last = scope.launch {
            val api = quietly { PromptRuntime.api(applicationContext) } ?: return@launch
            // A failed report must not silence the pull.
            try {
                api.presence(true, now).card?.let { PromptNotifier.show(applicationContext, it) }
            } catch (e: TodayException) {
                // The pull below still runs.
            }
            PromptPull.run(applicationContext, api)
        }
    }

    suspend fun check(context: Context, usage: AndroidUsageSource = AndroidUsageSource(context)) {
        val api = quietly { PromptRuntime.api(context) } ?: return
        // Without usage access only the pull runs.
        if (usage.hasAccess()) {
            val now = PromptRuntime.clock.now()
            // Usage edges of the last six hours.
            val edges = usage.useEdges(now - 21_600_000L, now)
            val repo = PromptRuntime.repository(context)
            // Null when there is no repository, so no local timer state is passed.
            val nothingTimed = repo?.timers?.value?.running?.isEmpty()
            Presence.check(api, PrefsPresenceMemory(context), edges, now, nothingTimed)?.let { card ->
                PromptNotifier.show(context, card)
            }
        }
        PromptPull.run(context, api)
    }

    /** An unreadable credential is treated as logged out. */
    private inline fun <T> quietly(block: () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("tooo", "credential unreadable", e)
        null
    }

    // --------------------------------------------- transport-failure punch

    private fun unreachable(e: TodayException): Boolean =
        e is TodayException.Network || e is TodayException.RateLimited ||
            e is TodayException.Server && e.code >= 500

    /**
     * Applies [action] to the local repository after the server could not be
     * reached. Returns whether the action was queued.
     */
    private suspend fun queueLocally(repo: TodayRepository, card: PromptCard, action: String): Boolean {
        // A card without a task id is never queued, so the caller shows the offline note.
        val taskId = card.taskId ?: return false
        // Untimed and day-end cards have nothing to queue.
        if (card.kind == "untimed" || card.kind == "day_end") return false
        return try {
            when (action) {
                "done" -> {
                    repo.complete(taskId)
                    true
                }
                "stop" -> {
                    repo.pause(taskId)
                    true
                }
                "start" -> {
                    repo.start(taskId)
                    true
                }
                "tomorrow" -> {
                    // The move is to the day after the clock's today, not the day after the task's
                    // own day.
                    repo.moveToDay(
                        listOf(taskId),
                        PromptRuntime.clock.today().plusDays(1),
                    )
                    true
                }
                "later" -> {
                    // A lookup slower than 2 s, or a task that is missing, leaves the action
                    // unqueued.
                    val task = withTimeoutOrNull(2_000) { repo.task(taskId).first() } ?: return false
                    val day = task.day ?: return false
                    val time = task.time ?: return false
                    // Half an hour later, moving to the next day when it crosses midnight.
                    val later = LocalDateTime.of(day, LocalTime.parse(time)).plusMinutes(30)
                    // The new time is written as hours and minutes only, for example "09:05"; the
                    // day changes only when midnight was crossed.
                    repo.update(
                        taskId,
                        TaskEdit(
                            day = if (later.toLocalDate() != day) Change.To(later.toLocalDate()) else Change.Keep,
                            time = Change.To("%02d:%02d".format(later.hour, later.minute)),
                        ),
                    )
                    true
                }
                else -> false
            }
        } catch (e: TodayException) {
            // The local repository could not apply the action.
            false
        } catch (e: DateTimeException) {
            // The stored day or time could not be used.
            false
        }
    }
}
