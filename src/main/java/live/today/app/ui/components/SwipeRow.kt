package live.today.app.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.CancellationException

// Closes the open row when a touch lands anywhere but on it. The down is read on the
// Initial pass, consumed or not, so no row below can swallow the dismiss.
private suspend fun AwaitPointerEventScope.closeOnTouch(group: SwipeGroup, origin: WindowOrigin) {
    // Fires for every touch in the area, even one a row below has already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (group.open != null && !group.isOnOpenRow(down.position + origin.at)) group.close()
}

// Horizontal swipe gestures over one row's offset.
private suspend fun PointerInputScope.swipeDrag(
    group: SwipeGroup,
    id: String,
    reveal: Float,
    state: SwipeOffset,
    canDone: () -> Boolean,
    farMin: Float,
    farMax: Float,
    view: View,
    onEnd: (SwipeRules.End) -> Unit,
) {
    val slop = viewConfiguration.touchSlop
    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = false)
        // An open row's drag starts from full reveal, so dx is added to -reveal.
        val base = if (group.isOpen(id)) -reveal else 0f
        var lock: SwipeRules.Lock? = null
        var far = false
        try {
            while (true) {
                val event = awaitPointerEvent()
                val change = event.changes.find { it.id == down.id }
                // The tracked pointer left the event; treat it as a release and settle.
                if (change == null) break
                if (!change.pressed) {
                    // The up is consumed only after a horizontal drag, so plain taps still reach
                    // the row's click handling.
                    if (lock == SwipeRules.Lock.HORIZONTAL) change.consume()
                    break
                }
                val dx = change.position.x - down.position.x
                val dy = change.position.y - down.position.y
                if (lock == null) {
                    // Another handler already claimed this gesture.
                    if (change.isConsumed) return@awaitEachGesture
                    // Inside slop the direction is unknown, so keep reading events.
                    lock = SwipeRules.lock(dx, dy, slop) ?: continue
                    // A vertical lock leaves the rest of this gesture to scrolling.
                    if (lock == SwipeRules.Lock.VERTICAL) return@awaitEachGesture
                    if (lock == SwipeRules.Lock.HORIZONTAL) state.dragging = true
                }
                if (lock == SwipeRules.Lock.HORIZONTAL) {
                    val next = SwipeRules.offset(base, dx, state.width, reveal, canDone())
                    state.dragTo(next)
                    // Tick once as the drag first crosses the far threshold; never from an open row.
                    val nowFar = base >= 0f &&
                        SwipeRules.armed(next, SwipeRules.farAt(state.width, farMin, farMax))
                    if (nowFar && !far) {
                        view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                    }
                    far = nowFar
                    // Consuming stops a parent scroller from moving with the drag.
                    change.consume()
                }
            }
            if (lock == SwipeRules.Lock.HORIZONTAL) {
                // Settles from the last dragged offset, not the up position.
                val end = SwipeRules.end(base, state.x, reveal,
                    SwipeRules.farAt(state.width, farMin, farMax))
                state.dragging = false
                group.set(id, end == SwipeRules.End.OPEN) { state.bounds() }
                // The counter changes on every release, so observers settle even when the end
                // result repeats.
                state.released++
                onEnd(end)
            }
        } catch (cancelled: CancellationException) {
            // A cancelled gesture still ends the drag so the row can settle.
            if (lock == SwipeRules.Lock.HORIZONTAL) {
                // A cancel settles the row but never calls group.set or onEnd.
                state.dragging = false
                state.released++
            }
            throw cancelled
        }
    }
}
