package live.today.app.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

import live.today.app.data.RepoStatus
import live.today.app.data.Stat
import live.today.app.data.TodayException

/**
 * Cache-first Stat<T> flow for [key]: emits the cached value first, then refetches
 * on every shared statVersion bump and on an optional [everyMs] interval tick.
 */
internal suspend fun <T : Any> SyncRepository.stat(
    everyMs: Long?,
    key: String,
    fetch: suspend () -> T,
) = channelFlow {
    // Last cached value and its fetch time, or null when nothing is cached yet.
    val kept = {
        @Suppress("UNCHECKED_CAST")
        stats[key]?.let { (value, at) -> (value as T) to at }
    }
    send(Stat(kept()?.first, kept()?.second))
    val tick = MutableStateFlow(0)
    // Without everyMs, refetches only follow statVersion bumps.
    if (everyMs != null) launch {
        while (scope.isActive) {
            delay(everyMs)
            tick.update { it + 1 }
        }
    }
    // Both flows start with a value, so one fetch runs at once; collectLatest cancels an
    // unfinished fetch when a newer version or tick arrives.
    statVersion.combine(tick) { version, ticks -> version to ticks }.collectLatest {
        if (!scope.isActive) return@collectLatest
        try {
            val value = fetch()
            val now = clock.now()
            stats[key] = value to now
            send(Stat(value, now))
        } catch (_: TodayException.Unauthorized) {
            statusFlow.value = RepoStatus.SIGNED_OUT
        } catch (_: TodayException) {
            // On failure the last cached value is re-sent, flagged failed, so collectors keep
            // showing it.
            send(Stat(kept()?.first, kept()?.second, failed = true))
        }
    }
}
