package live.today.app.prompts

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import live.today.app.data.TodayException

/**
 * The pull path: poll the server for queued reminders and show the ones that are due.
 *
 * Serialized in-process, capped per run, deduplicated through the local seen-set, and delivered
 * only after a successful claim.
 */
object PromptPull {

    private val one = Mutex() // only one run at a time, in-process

    /**
     * One round: list what the server queued, claim the pulled, fresh, unseen ones, show each.
     * When there are more fresh reminders than the cap, the newest are kept and shown oldest-first.
     *
     * Returns how many were shown; 0 when notifications are not allowed, another run is in
     * progress, or the listing fails.
     */
    suspend fun run(context: Context, api: PromptApi): Int {
        // Checked before anything is claimed.
        if (!PromptNotifier.allowed(context)) return 0
        // tryLock does not wait: a second concurrent caller gets 0 at once rather than queueing.
        if (!one.tryLock()) return 0 // a run is already walking the queue
        try {
            // Counts only notifications actually posted; a Show the OS refuses is not counted and
            // stays unseen.
            var shown = 0
            val now = PromptRuntime.clock.now()
            val list = try {
                api.list()
            } catch (e: TodayException) {
                // Only TodayException is swallowed; anything else propagates, and finally still
                // releases the lock.
                return 0
            }
            // Example: fresh items at 10, 20, 30 and 40 become 40, 30, 20 after the cap, and are
            // shown as 20, 30, 40.
            list
                .filter { it.card.pulled && !PromptSeen.has(context, it.card.id) && fresh(it, now) }
                // No `at` sorts as now, i.e. as freshest.
                // Keep only the newest MAX_PER_LOOK, then show them oldest-first.
                .sortedByDescending { it.atMs ?: now }
                .take(MAX_PER_LOOK).reversed()
                .forEach { item ->
                    when (val c = api.claim(item.card.id)) {
                        is Claim.Show -> if (PromptNotifier.show(context, c.card)) shown += 1
                        // A Hide with a retry time is left unseen so it is picked up again later;
                        // every other Hide is final.
                        is Claim.Hide -> if (c.retryAtMs == null) PromptSeen.mark(context, item.card.id)
                        // Stop the run without touching the seen-set, so it can retry.
                        Claim.Failed -> return shown
                    }
                }
            return shown
        } finally {
            one.unlock()
        }
    }

    /** An undated reminder is always fresh; a dated one stays fresh for a window that depends on
     *  its kind. */
    private fun fresh(p: ListedPrompt, now: Long): Boolean {
        val at = p.atMs ?: return true
        // The comparison is strict. With the 30-minute default, a reminder exactly 1,800,000 ms
        // old is stale, while a future at gives a negative age and counts as fresh.
        return now - at < when (p.card.kind) {
            "day_end" -> FRESH_DAY_END_MS
            "weekly" -> FRESH_WEEKLY_MS
            else -> FRESH_MS
        }
    }

    /** Most reminders shown in one run. */
    private const val MAX_PER_LOOK = 3

    /** How long a dated reminder stays fresh by default. */
    private const val FRESH_MS = 30 * 60_000L

    /** How long a dated day_end reminder stays fresh. */
    private const val FRESH_DAY_END_MS = 60 * 60_000L

    /** How long a dated weekly reminder stays fresh. */
    private const val FRESH_WEEKLY_MS = 2 * 60 * 60_000L
}
