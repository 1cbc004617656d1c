package live.today.app.sync

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class SyncRepositoryObserveMap<T>(private val flow: Flow<Long>, private val read: () -> T) : Flow<T> {
    override suspend fun collect(collector: FlowCollector<T>) {
        // Each upstream value is replaced by a fresh read, in order.
        flow.collect(SyncRepositoryObserveCollector(collector = collector, read = read))
    }
}
