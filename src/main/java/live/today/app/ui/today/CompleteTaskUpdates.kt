package live.today.app.ui.today

import live.today.app.data.TaskEdit
import live.today.app.data.TaskStatus

/** Writes each task's saved status in [before] back to the repo,
 * one update per entry, in order. */
internal suspend fun TodayViewModel.completeTaskUpdates(before: List<Pair<String, TaskStatus>>) {
    // If an update throws, later entries are skipped and earlier writes stay applied.
    before.forEach { (id, status) ->
        repo.update(id, TaskEdit(status = status))
    }
}
