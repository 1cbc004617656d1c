/*
 * Puts a task back on its earlier day, time and duration through one repository update. When there
 * was no earlier time, the duration is set to null, so an untimed task keeps no duration.
 */
package live.today.app.ui.today

import java.time.LocalDate
import live.today.app.data.Change
import live.today.app.data.Task
import live.today.app.data.TaskEdit

class ScheduleTaskUndo(
    private val viewModel: TodayViewModel,
    private val task: Task,
    private val prevDay: LocalDate,
    private val prevTime: String?,
    private val prevDuration: Int?,
) {
    suspend fun undo() {
        viewModel.repo.update(task.id, TaskEdit(
            day = Change.To(prevDay),
            time = Change.To(prevTime),
            scheduledDurationMinutes = if (prevTime != null) Change.To(prevDuration) else Change.To<Int?>(null),
        ))
    }
}
