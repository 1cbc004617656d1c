/*
 * Waits 220 ms, then closes the detail sheet, passing along keyboard, open and restore state.
 */
package live.today.app.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

private suspend fun delayedClose(
    keyboard: Boolean,
    open: MutableState<Opened?>,
    restoreTo: MutableState<Panel?>,
) {
    delay(220)
    closeDetailSheet(keyboard, open, restoreTo, true)
}
