/*
 * Adapts TodayViewModel's longStart to a (Task) -> Unit callback, forwarding each task unchanged
 * to the view model.
 */
package live.today.app.ui

import live.today.app.data.Task
import live.today.app.ui.today.TodayViewModel

internal class TodayLongStartAction(private val viewModel: TodayViewModel) : (Task) -> Unit {
    override fun invoke(task: Task) {
        viewModel.longStart(task)
    }
}
