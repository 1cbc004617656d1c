package live.today.app.sync

import kotlinx.coroutines.CoroutineScope

/** 本地读失败只记日志。 */
private class SyncRepositoryLocalChangeTask(
    private val scope: CoroutineScope,
    private val repository: SyncRepository,
) {
    suspend fun run() {
        // Failures of onLocalChange are logged here and not rethrown.
        runCatching { repository.onLocalChange() }.onFailure { logW("local read failed", it) }
    }
}
