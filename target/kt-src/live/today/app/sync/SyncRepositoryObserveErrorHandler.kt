package live.today.app.sync

import kotlinx.coroutines.flow.FlowCollector

private class SyncRepositoryObserveErrorHandler<T> {
    /**
     * collector is never used, and the error is not rethrown.
     */
    suspend operator fun invoke(collector: FlowCollector<T>, e: Throwable) {
        // 只记日志,不向下游补发。
        logW("read failed", e)
    }
}
