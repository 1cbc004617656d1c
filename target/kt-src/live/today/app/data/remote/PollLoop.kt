package live.today.app.data.remote

import kotlinx.coroutines.delay

/**
 * Ticks forever every 5 seconds, but only hits the backend while a caller is actually
 * collecting [live] or [timers].
 */
internal suspend fun RestRepository.pollLoop() {
    while (true) {
        // Counts are rechecked every tick, so polling stops and resumes as collectors come and go.
        if (liveFlow.subscriptionCount.value > 0 || timersFlow.subscriptionCount.value > 0) {
            guarded { pollNow() }
        }
        delay(5000L)
    }
}
