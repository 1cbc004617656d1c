package live.today.app.sync

/** Makes sure the device id exists before syncing. */
private class SyncRepositoryRunSync(private val repository: SyncRepository) {
    suspend fun run() {
        // Only the device id is ensured; no sync work starts here.
        repository.ensureDeviceId()
    }
}
