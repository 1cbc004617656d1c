/*
 * Waits 220 ms, then calls closeDetailSheet with the keyboard flag, both state holders and true.
 */
package live.today.app.ui.detail

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun detailSheetCloseJob(
    keyboard: Boolean,
    open: MutableState<Opened?>,
    restoreTo: MutableState<Panel?>,
) {
    // Cancelling the coroutine during this delay skips the close call.
    delay(220L)
    closeDetailSheet(keyboard, open, restoreTo, true)
}
