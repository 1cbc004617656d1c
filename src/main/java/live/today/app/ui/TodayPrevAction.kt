/*
 * Wraps TodayViewModel's prev as a no-argument callback that calls it on each invocation.
 */
package live.today.app.ui

import live.today.app.ui.today.TodayViewModel

internal class TodayPrevAction(private val viewModel: TodayViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.prev()
    }
}
