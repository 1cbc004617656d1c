package live.today.app.sync

import live.today.app.data.Live
import live.today.app.data.Timers

/** The timers and the live entry at their front. */
data class Derived(
    val timers: Timers,
) {
    /**
     * Computed on each read, so it always reflects the current timers.
     */
    val live: Live? get() = timers.front
}
