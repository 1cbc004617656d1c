/*
 * Waits for one pointer down and checks it against the currently open panel. Every input arrives
 * as a Holder or State and is read at the moment of the press, so the latest root offset, popup
 * bounds, anchor lookup and close callback are used.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputChange

/** Closes the open panel when a press lands outside both its popup and its anchor chip. */
suspend fun AwaitPointerEventScope.detailSheetTapDetector(
    rootPos: Holder<Offset>,
    popBounds: Holder<Rect>,
    openNow: State<Opened?>,
    anchorNow: State<(Opened) -> Rect?>,
    closeNow: State<(Boolean) -> Unit>,
) {
    // With requireUnconsumed false and the Initial pass, the press is seen before children handle
    // it, even if it was already consumed. The change is not consumed here, so the press still
    // reaches them.
    val change: PointerInputChange = awaitFirstDown(
        false,
        PointerEventPass.Initial
    )
    // With no panel open, the press is ignored.
    val mode: Opened = openNow.value ?: return
    // Shifts the local position by rootPos so it is compared in the same coordinates as popBounds
    // and the anchor rect.
    val offset: Offset = change.position + rootPos.value
    if (popBounds.value.contains(offset)) {
        return
    }
    // A null anchor rect counts as a miss, so the press goes on to close the panel.
    val rect: Rect? = anchorNow.value.invoke(mode)
    if (rect?.contains(offset) == true) {
        return
    }
    closeNow.value.invoke(false)
}
