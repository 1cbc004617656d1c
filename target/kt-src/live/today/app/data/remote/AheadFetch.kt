package live.today.app.data.remote

import kotlinx.coroutines.launch

import live.today.app.data.TodayException

/**
 * Fire-and-forget prefetch into the raw per-key [cache] without awaiting. `inflight[key]` is
 * cleared in a finally, success or failure, so a stuck slot never blocks a later fetch of
 * that key.
 */
internal fun RestRepository.ahead(key: String, fetch: suspend () -> Any?) {
    scope.launch {
        try {
            // A failed fetch leaves any earlier entry under this key untouched; only a successful
            // result overwrites it.
            cache[key] = fetch()
        } catch (_: TodayException) {
            // Swallowed by design: prefetch is speculative, never surfaced as the selected date's
            // failure.
        } finally {
            inflight.remove(key)
        }
    }
}
