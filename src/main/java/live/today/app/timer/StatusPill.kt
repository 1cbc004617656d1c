package live.today.app.timer

import android.content.res.Resources
import android.os.Bundle
import live.today.app.R
import live.today.app.data.Live

object StatusPill {
    // Added to every delay so that a repost lands just after the shown value changes.
    const val SLACK_MS = 250L
    // Longest rest text; a longer one falls back to the plain time.
    const val MAX_TEXT = 7
    /**
     * Keeps the hour field to at most three digits; the minutes still show m % 60.
     */
    private const val MAX_HOURS = 999

    const val EXTRA_REQUEST_PROMOTED_ONGOING = "android.requestPromotedOngoing"
    const val EXTRA_SHORT_CRITICAL_TEXT = "android.shortCriticalText"

    fun extras(text: String): Bundle = Bundle().apply {
        putBoolean(EXTRA_REQUEST_PROMOTED_ONGOING, true)
        putString(EXTRA_SHORT_CRITICAL_TEXT, text)
    }

    // Elapsed minutes are floored; hours are capped at MAX_HOURS.
    fun text(res: Resources, live: Live, now: Long): String = when {
        live.paused -> res.getString(R.string.pill_paused)
        else -> live.elapsedSecondsAt(now).let { seconds ->
            val m = (seconds / 60).toInt(); val h = m / 60
            // For 3725 seconds, m is 62 and h is 1, so pill_hm gets 1 and 2. Under an hour only
            // minutes show, so 59 seconds gives 0.
            val time = if (h > 0) res.getString(R.string.pill_hm, h.coerceAtMost(MAX_HOURS), m % 60) else res.getString(R.string.pill_m, m)
            if (live.isBreak || live.isRestTimer)
                res.getString(R.string.pill_rest, time).takeIf { it.length <= MAX_TEXT } ?: time
            else time
        }
    }

    // Delay until the shown minute changes, plus SLACK_MS; null while paused.
    fun minuteDelay(live: Live, now: Long): Long? {
        if (live.paused) return null
        // Time left until the elapsed seconds reach the next whole minute.
        val toBoundary = (60 - live.elapsedSecondsAt(now) % 60) * 1000L
        // Shifted by the time still before the anchor, minus the sub-second part past it.
        return toBoundary + (now - live.anchorAt).let { if (it < 0) -it else 0L } - (now - live.anchorAt).let { if (it > 0) it % 1000 else 0L } + SLACK_MS
    }

    // Same minute delay for a timer running in the background; null while paused.
    fun backgroundDelay(live: Live, now: Long): Long? {
        if (live.paused) return null
        val sinceAnchor = now - live.anchorAt
        // For 12345 ms past the anchor the shift is -345 + 250. For an anchor 3000 ms ahead it is
        // 3000 + 250.
        val shift = sinceAnchor.let { if (it < 0) -it else 0L } - sinceAnchor.let { if (it > 0) it % 1000 else 0L } + SLACK_MS
        return (60 - live.elapsedSecondsAt(now) % 60) * 1000L + shift
    }

    // The earliest delay until a repost is needed: the next minute, the next pomodoro block
    // or target, or the next minute of any background timer. Null if there is none.
    fun nextRepost(live: Live, now: Long, background: List<Live> = emptyList()): Long? {
        val placeholder =
            if (live.isPomodoroWork) live.nextBlockAt(now)?.let { it - now }
            else live.targetAt()?.let { it + 1000 - now }
        return listOfNotNull(
            minuteDelay(live, now),
            placeholder?.takeIf { it >= 0 }?.let { it + SLACK_MS },
        ).plus(background.mapNotNull { backgroundDelay(it, now) })
            .minOrNull()
    }
}
