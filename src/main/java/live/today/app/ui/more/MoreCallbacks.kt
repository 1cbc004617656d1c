package live.today.app.ui.more

import live.today.app.data.Device
import live.today.app.data.UntimedAs
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice

/**
 * Navigation and mutation handlers for the More screen.
 * Every handler defaults to a no-op.
 */
data class MoreCallbacks(
    val onOpenUsage: () -> Unit = {},
    val onOpenItems: () -> Unit = {},
    val onOpenRepeats: () -> Unit = {},
    val onTheme: (ThemeChoice) -> Unit = {},
    val onPalette: (PaletteChoice) -> Unit = {},
    val onCanvas: (CanvasChoice) -> Unit = {},
    val onRemove: (Device) -> Unit = {},
    val onCode: (String) -> Unit = {},
    val onScan: () -> Unit = {},
    val onDecide: (Boolean) -> Unit = {},
    val onClosePair: () -> Unit = {},
    val onSignOut: () -> Unit = {},
    val onInstallUpdate: () -> Unit = {},
    val onOpenPillSettings: () -> Unit = {},
    val onUntimed: (UntimedAs) -> Unit = {},
    val onOpenContact: () -> Unit = {},
)
