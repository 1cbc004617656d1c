/*
 * Waits for the first pointer down in the Initial pass. If a popover is open, it closes it with
 * false unless the touch, moved into root coordinates, falls inside the popover bounds or the
 * popover's anchor.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

/** Фаза Initial: тач вне поповера и вне его якоря закрывает его. */
internal suspend fun AwaitPointerEventScope.detailSheetTapHandler(
    rootPos: Holder<Offset>,
    popBounds: Holder<Rect>,
    openNow: State<Opened?>,
    anchorNow: State<(Opened) -> Rect?>,
    closeNow: State<(Boolean) -> Unit>,
) {
    // The Initial pass with requireUnconsumed = false sees the touch before child elements do,
    // even if a child consumes it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    val opened = openNow.value ?: return
    val pos = down.position + rootPos.value  // в корне
    if (!popBounds.value.contains(pos)) {
        val anchor = anchorNow.value(opened)
        // A null anchor is treated as outside, so the popover closes.
        if (anchor == null || !anchor.contains(pos))
            closeNow.value(false)
    }
}
