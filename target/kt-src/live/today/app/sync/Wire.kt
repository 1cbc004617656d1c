/*
 * Shared string names for the live overlay and its key.
 */
package live.today.app.sync

internal const val OVERLAY = "live_overlay"
internal const val OVERLAY_KEY = "overlay"
