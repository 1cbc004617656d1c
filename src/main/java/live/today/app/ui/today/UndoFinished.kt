package live.today.app.ui.today

import live.today.app.data.Live

/**
 * Undo for a finished timer: reopens its task.
 */
private suspend fun TodayViewModel.undoFinished(f: Live) {
    // Uses only taskId; other fields of the finished timer are ignored.
    repo.reopen(f.taskId)
}
