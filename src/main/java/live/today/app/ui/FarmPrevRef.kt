/*
 * A no-argument function object that forwards to the farm view model's prev.
 */
package live.today.app.ui

import live.today.app.ui.farm.FarmViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class FarmPrevRef(private val vm: FarmViewModel) : () -> Unit {
    override fun invoke() = vm.prev()
}
