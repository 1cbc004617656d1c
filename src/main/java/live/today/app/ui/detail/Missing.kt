/*
 * An icon-and-label entry pointing to an optional panel, enabled by default.
 */
package live.today.app.ui.detail

import live.today.app.ui.components.TodayIcon

data class Missing(
    val panel: Panel?,
    val icon: TodayIcon,
    val label: String,
    val enabled: Boolean = true,
    val note: String? = null,
)
