/*
 * A function object that passes each task it receives to the edit view model's delete.
 */
package live.today.app.ui

import live.today.app.data.Task
import live.today.app.ui.detail.EditViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class TaskDeleteRef(private val vm: EditViewModel) : (Task) -> Unit {
    override fun invoke(task: Task) = vm.delete(task)
}
