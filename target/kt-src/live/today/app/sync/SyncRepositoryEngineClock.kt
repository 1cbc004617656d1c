package live.today.app.sync

import live.today.app.core.Clock

/** 引擎吃的时钟,即 [Clock.now]。 */
private class SyncRepositoryEngineClock(private val clock: Clock) : () -> Long {
    /**
     * Reads the clock on each call; nothing is cached.
     */
    override fun invoke(): Long = clock.now()
}
