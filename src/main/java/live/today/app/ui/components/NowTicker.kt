package live.today.app.ui.components

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay
import live.today.app.ui.theme.TodayMotion

/**
 * Writes the clock's current time into [nowState], then sleeps until 15 ms past the next
 * whole second, forever.
 */
internal suspend fun runNowTicker(motion: TodayMotion, nowState: MutableLongState) {
    while (true) {
        val now = motion.clock.now()
        nowState.longValue = now
        val tickMillis = 1_000L
        // With now = 12_340 this sleeps 660 + 15 ms, waking just after 13_000 so the shown second
        // has already turned.
        delay(tickMillis - now % tickMillis + 15L)
    }
}
