/*
 * Holds one immutable snapshot of the screen's state, combining devices, the pairing step,
 * appearance choices and counters.
 */
package live.today.app.ui.more

import live.today.app.data.ContactStatus
import live.today.app.data.Device
import live.today.app.data.UntimedAs
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice

/**
 * Every field from unsynced onward has a default, so the first six values are enough to build it.
 */
data class MoreUi(
    val devices: List<Device>?,
    val loadFailed: Boolean,
    val theme: ThemeChoice,
    val server: String?,
    val pair: PairStep?,
    val now: Long,
    val unsynced: Int = 0,
    val update: UpdateBanner? = null,
    val showServer: Boolean = false,
    val showPill: Boolean = false,
    val untimed: UntimedAs? = null,
    val contact: ContactStatus? = null,
    val palette: PaletteChoice = PaletteChoice.GRAPHITE,
    val canvas: CanvasChoice = CanvasChoice.GRADIENT,
)
