package live.today.app.ui.today

import live.today.app.data.Change
import live.today.app.data.Task
import live.today.app.data.TaskEdit

/** Writes the task's previous pomodoro count and duration back,
 * undoing a resize. */
internal suspend fun TodayViewModel.resizeTaskUpdate(
    task: Task, prevPomos: Int?, prevDuration: Int?,
) {
    // A null previous value is still wrapped in Change.To rather than left unset.
    repo.update(task.id, TaskEdit(
        scheduledDurationMinutes = Change.To(prevDuration),
        pomodoros = Change.To(prevPomos),
    ))
}
