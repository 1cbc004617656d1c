/*
 * Reads a task's local note revision inside a store read block.
 */
package live.today.app.sync

/** A task's local `note_rev`, 0 when the task or the field is absent. */
internal suspend fun SyncRepository.noteRev(taskId: String): Long = store.read {
    store.get("tasks", taskId)?.get("note_rev").long() ?: 0
}
