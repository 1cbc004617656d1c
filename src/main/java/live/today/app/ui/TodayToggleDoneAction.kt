/*
 * Wraps TodayViewModel's toggleDone as a no-argument callback that calls it on each invocation.
 */
package live.today.app.ui

import live.today.app.ui.today.TodayViewModel

internal class TodayToggleDoneAction(private val viewModel: TodayViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.toggleDone()
    }
}
