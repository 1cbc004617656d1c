/*
 * Adapts FarmViewModel's sortByTime to a (Boolean) -> Unit callback, passing the flag through
 * unchanged.
 */
package live.today.app.ui

import live.today.app.ui.farm.FarmViewModel

internal class FarmSortByTimeAction(private val viewModel: FarmViewModel) : (Boolean) -> Unit {
    override fun invoke(byTime: Boolean) {
        viewModel.sortByTime(byTime)
    }
}
