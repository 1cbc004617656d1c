/*
 * Adapts TodayViewModel's setView to a (SchedView) -> Unit callback, forwarding each chosen view
 * unchanged to the view model.
 */
package live.today.app.ui

import live.today.app.ui.today.SchedView
import live.today.app.ui.today.TodayViewModel

internal class TodaySetViewAction(private val viewModel: TodayViewModel) : (SchedView) -> Unit {
    override fun invoke(schedView: SchedView) {
        viewModel.setView(schedView)
    }
}
