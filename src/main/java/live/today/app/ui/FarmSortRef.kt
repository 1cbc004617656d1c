/*
 * A function object that passes its Boolean flag to the farm view model's sortByTime.
 */
package live.today.app.ui

import live.today.app.ui.farm.FarmViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class FarmSortRef(private val vm: FarmViewModel) : (Boolean) -> Unit {
    override fun invoke(byTime: Boolean) = vm.sortByTime(byTime)
}
