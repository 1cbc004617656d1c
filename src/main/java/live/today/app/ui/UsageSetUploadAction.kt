/*
 * Adapts UsageViewModel's setUpload to a (Boolean) -> Unit callback, passing the value through
 * unchanged.
 */
package live.today.app.ui

import live.today.app.ui.usage.UsageViewModel

internal class UsageSetUploadAction(private val viewModel: UsageViewModel) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        viewModel.setUpload(value)
    }
}
