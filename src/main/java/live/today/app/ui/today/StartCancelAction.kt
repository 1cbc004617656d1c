/*
 * Cancels the given task's start through the view model's repository.
 */
package live.today.app.ui.today

class StartCancelAction(private val viewModel: TodayViewModel, private val taskId: String) {
    suspend operator fun invoke() {
        viewModel.repo.cancelStart(taskId)
    }
}
