package live.today.app.ui.today

/**
 * Undo for an accepted rest offer: cancels the rest again.
 */
private suspend fun TodayViewModel.cancelRest() {
    // The whole undo is this repository call; nothing else is reverted.
    repo.cancelRest()
}
