/*
 * Wraps UsageViewModel's openBatterySettings as a no-argument callback that calls it on each
 * invocation.
 */
package live.today.app.ui

import live.today.app.ui.usage.UsageViewModel

internal class UsageOpenBatterySettingsAction(private val viewModel: UsageViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.openBatterySettings()
    }
}
