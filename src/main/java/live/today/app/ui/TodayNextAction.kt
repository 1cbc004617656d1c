/*
 * Wraps TodayViewModel's next as a no-argument callback that calls it on each invocation.
 */
package live.today.app.ui

import live.today.app.ui.today.TodayViewModel

internal class TodayNextAction(private val viewModel: TodayViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.next()
    }
}
