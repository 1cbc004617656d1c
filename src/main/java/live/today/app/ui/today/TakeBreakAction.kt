/*
 * Starts a break for the live item after dismissing the rest offer, and for timer menus shows a
 * toast whose undo cancels the rest.
 */
package live.today.app.ui.today

import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.RestMenu
import live.today.app.data.restMenuOf
import live.today.app.ui.ToastMsg

class TakeBreakAction(private val live: Live, private val viewModel: TodayViewModel) {
    suspend operator fun invoke() {
        // With no rest menu for this live item, nothing happens.
        val menu = restMenuOf(live) ?: return
        viewModel.dismissRestOffer()
        viewModel.repo.takeBreak(live)
        if (menu == RestMenu.TIMER)
            viewModel.toastFlow.value = ToastMsg(
                text = R.string.rest_started,
                undo = { viewModel.act { viewModel.repo.cancelRest() } })
    }
}
