package live.today.app.sync

/** The stored note_rev of the task row, or 0 when it has none. */
internal suspend fun SyncRepository.readTaskRev(taskId: String): Long =
    store.read { store.get("tasks", taskId)?.get("note_rev").long() ?: 0L }
