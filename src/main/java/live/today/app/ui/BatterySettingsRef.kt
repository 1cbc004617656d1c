/*
 * A no-argument function object that asks the usage view model to open battery settings.
 */
package live.today.app.ui

import live.today.app.ui.usage.UsageViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class BatterySettingsRef(private val vm: UsageViewModel) : () -> Unit {
    override fun invoke() = vm.openBatterySettings()
}
