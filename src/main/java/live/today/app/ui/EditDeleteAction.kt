/*
 * Adapts EditViewModel's delete to a (Task) -> Unit callback, passing each task unchanged.
 */
package live.today.app.ui

import live.today.app.data.Task
import live.today.app.ui.detail.EditViewModel

internal class EditDeleteAction(private val viewModel: EditViewModel) : (Task) -> Unit {
    override fun invoke(task: Task) {
        viewModel.delete(task)
    }
}
