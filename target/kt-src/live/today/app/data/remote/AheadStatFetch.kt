package live.today.app.data.remote

import kotlinx.coroutines.launch

import live.today.app.data.TodayException

/** See [ahead]; this is the same shape for [stats], stamping each entry with the fetch time. */
internal fun RestRepository.aheadStat(key: String, fetch: suspend () -> Any?) {
    scope.launch {
        try {
            // clock.now() runs after fetch returns, so the stamp marks completion, not launch.
            stats[key] = fetch() to clock.now()
        } catch (_: TodayException) {
            // Swallowed by design (speculative prefetch).
        } finally {
            inflight.remove(key)
        }
    }
}
