/*
 * Wraps TodayViewModel's goToday as a no-argument callback that calls it on each invocation.
 */
package live.today.app.ui

import live.today.app.ui.today.TodayViewModel

internal class TodayGoTodayAction(private val viewModel: TodayViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToday()
    }
}
