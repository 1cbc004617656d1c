/*
 * Adapts TodayViewModel's moveAllToday to a (List<Task>) -> Unit callback, handing over the same
 * list reference, empty or not.
 */
package live.today.app.ui

import live.today.app.data.Task
import live.today.app.ui.today.TodayViewModel

internal class TodayMoveAllAction(private val viewModel: TodayViewModel) : (List<Task>) -> Unit {
    override fun invoke(taskList: List<Task>) {
        viewModel.moveAllToday(taskList)
    }
}
