package live.today.app.data.remote

import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update

import live.today.app.data.RepoStatus
import live.today.app.data.Stat
import live.today.app.data.TodayException

/** The generic stat refresh body — the body of `stat`. */
internal suspend fun <T : Any> ProducerScope<Stat<T>>.statBody(
    repository: RestRepository,
    everyMs: Long?,
    key: String,
    fetch: suspend () -> T,
) {
    fun kept(): Pair<T, Long>? {
        val entry = repository.stats[key] ?: return null
        return (@Suppress("UNCHECKED_CAST") (entry.first as T) to entry.second)
    }
    // Emits the cached value, or nulls when none is kept, before any fetch, so collectors start
    // from the last known reading.
    send(Stat(kept()?.first, kept()?.second))
    val ticks = MutableStateFlow(0)
    if (everyMs != null) {
        launch {
            while (repository.scope.isActive) {
                delay(everyMs)
                ticks.update { it + 1 }
            }
        }
    }
    // Both flows hold a value at start, so one fetch runs at once. Each version bump or tick then
    // refetches, and the pair itself is unused.
    combine(repository.version, ticks) { v, t -> v to t }.collectLatest { _ ->
        // collectLatest cancels a superseded fetch; the catches below are for
        // real failures, never for that cancellation.
        if (!repository.scope.isActive) return@collectLatest
        try {
            val value = fetch()
            val now = repository.clock.now()
            repository.stats[key] = value to now
            repository.statusFlow.value = RepoStatus.ONLINE
            send(Stat(value, now))
        } catch (e: TodayException.Unauthorized) {
            repository.statusFlow.value = RepoStatus.SIGNED_OUT
        } catch (e: TodayException) {
            // connected ↔ offline only; a 401 keeps SIGNED_OUT.
            if (repository.statusFlow.value != RepoStatus.SIGNED_OUT) {
                repository.statusFlow.value = RepoStatus.OFFLINE
            }
            // On failure the cached value is sent again, marked stale. A 401 sends nothing.
            send(Stat(kept()?.first, kept()?.second, stale = true))
        }
    }
}
