package live.today.app.sync

import kotlinx.coroutines.flow.FlowCollector

private class SyncRepositoryNoticeCollector(private val repository: SyncRepository) : FlowCollector<ResultItem> {
    override suspend fun emit(outcome: ResultItem) {
        val n = repository.noticeOf(outcome)
        if (n != null) {
            // Outcomes that map to no notice are never emitted.
            repository.noticeFlow.tryEmit(n)
        }
    }
}
