/*
 * Adapts TodayViewModel's completeTask to a (Task) -> Unit callback, forwarding each task
 * unchanged to the view model.
 */
package live.today.app.ui

import live.today.app.data.Task
import live.today.app.ui.today.TodayViewModel

internal class TodayCompleteTaskAction(private val viewModel: TodayViewModel) : (Task) -> Unit {
    override fun invoke(task: Task) {
        viewModel.completeTask(task)
    }
}
