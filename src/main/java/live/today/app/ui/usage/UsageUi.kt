/*
 * Immutable value holding an access flag and app list, plus upload fields that default to null and
 * restricted to false.
 */
package live.today.app.ui.usage

import live.today.app.usage.AppUsage

data class UsageUi(
    val access: Boolean,
    val apps: List<AppUsage>?,
    val upload: Boolean? = null,
    val inUseMillis: Long? = null,
    val lastUpload: Long? = null,
    val restricted: Boolean = false,
)
