package live.today.app.ui.today

import live.today.app.data.TaskEdit
import live.today.app.data.TaskStatus

/**
 * Restores the statuses captured before a completion, one edit per task.
 */
internal suspend fun TodayViewModel.restoreStatuses(
    before: List<Pair<String, TaskStatus>>,
) {
    // Edits run in list order; a failure leaves earlier tasks already restored.
    before.forEach { (id, status) ->
        repo.update(id, TaskEdit(status = status))
    }
}
