package live.today.app.prompts

import live.today.app.data.TodayException
import live.today.app.usage.PhoneUse
import live.today.app.usage.UseEdge

/** Reports phone use to `/presence` and picks up a card for it, if any. */
object Presence {

    /** How long a span must have been open before a busy claim is tried. */
    private const val GRACE_MS = 20L * 60_000

    /**
     * Files whether the phone is in use, based on the last use span of the
     * past six hours, and returns a card to show or null.  `nothingTimed`
     * set to false suppresses the busy claim; null lets it run.
     */
    internal suspend fun check(
        api: PromptApi,
        memory: PresenceMemory,
        edges: List<UseEdge>,
        now: Long,
        nothingTimed: Boolean?,
    ): PromptCard? {
        val horizon = now - 6 * 60 * 60_000L
        val open = PhoneUse.joined(PhoneUse.spans(edges, horizon, now)).lastOrNull()
        return try {
            // A null end means the last span is still open, so the phone is in use now.
            if (open != null && open.end == null) {
                val since = open.start
                val card = api.presence(true, since).card
                // Set only after presence succeeds, so a TodayException leaves the flag as it was.
                memory.active = true
                if (card != null) card
                else if (nothingTimed == false || now - since < GRACE_MS) null // wait
                else (api.claimBusy(since) as? Claim.Show)?.card
            } else {
                // Only report the end once after a reported start.
                if (memory.active) {
                    // With no span in the last six hours, open is null and the end is sent as
                    // null.
                    api.presence(false, open?.end)
                    memory.active = false
                }
                null
            }
        } catch (e: TodayException) {
            null
        }
    }

}
