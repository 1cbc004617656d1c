/*
 * Treats each incoming Long purely as a trigger: it ignores the value, calls read(), and emits
 * that result downstream.
 */
package live.today.app.sync

import kotlinx.coroutines.flow.FlowCollector

internal class SyncRepositoryObserveCollector<T>(private val collector: FlowCollector<T>, private val read: () -> T) : FlowCollector<Long> {
    override suspend fun emit(value: Long) {
        val current = read()
        collector.emit(current)
    }
}
