/*
 * A function object that passes its Boolean flag to the usage view model's setUpload.
 */
package live.today.app.ui

import live.today.app.ui.usage.UsageViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class UploadRef(private val vm: UsageViewModel) : (Boolean) -> Unit {
    override fun invoke(enable: Boolean) = vm.setUpload(enable)
}
