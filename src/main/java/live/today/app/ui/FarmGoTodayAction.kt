/*
 * Wraps FarmViewModel's goToday as a no-argument callback that calls it on each invocation.
 */
package live.today.app.ui

import live.today.app.ui.farm.FarmViewModel

internal class FarmGoTodayAction(private val viewModel: FarmViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.goToday()
    }
}
