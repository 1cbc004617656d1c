/*
 * Completes a task; statuses are captured first so the toast's undo can restore them afterwards.
 */
package live.today.app.ui.today

import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.ToastMsg

private suspend fun TodayViewModel.completeTask(t: Task) {
    val undo = undoStatuses(t)
    repo.complete(t.id)
    toastFlow.value = ToastMsg(R.string.finished, listOf(t.title), undo = { act { restoreStatuses(undo) } })
}
