package live.today.app.ui.components

import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import java.util.concurrent.CancellationException
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.filter
import live.today.app.R
import live.today.app.ui.theme.Today
import kotlin.math.max
import kotlin.math.roundToInt

// Closes the open row when a touch lands anywhere but on it. The down is read on the
// Initial pass, consumed or not, so no row below can swallow the dismiss.
private suspend fun AwaitPointerEventScope.closeSwipesOnPointer(group: SwipeGroup, origin: WindowOrigin) {
    // Fires for every touch in the area, even one a row below has already consumed.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    if (group.open != null && !group.isOnOpenRow(down.position + origin.at)) group.close()
}

// Horizontal swipe gestures over one row's offset.
private suspend fun PointerInputScope.swipeDragGesture(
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

/** Remembers one [SwipeGroup] for the screen. */
@Composable
fun rememberSwipeGroup(): SwipeGroup = remember { SwipeGroup() }

/**
 * Attach to the list container: closes any revealed rows when the user starts touching
 * the list or the list starts scrolling.
 */
@Composable
fun Modifier.closeSwipesOnTouchOrScroll(group: SwipeGroup, list: LazyListState): Modifier {
    val origin = remember { WindowOrigin() }
    LaunchedEffect(group, list) {
        // Fires once each time a scroll starts: the flow repeats no equal values, and false is
        // dropped.
        snapshotFlow { list.isScrollInProgress }.filter { it }.collect { group.close() }
    }
    // Keeps the list's window position for the pointer handler. It is updated on every layout
    // pass.
    return onGloballyPositioned { origin.at = it.positionInWindow() }
        .pointerInput(group) {
            awaitEachGesture { closeSwipesOnPointer(group, origin) }
        }
}

/**
 * A row that can be swiped right to mark it done or left to reveal a delete button.
 * The background under the row is painted only while the row is pulled aside.
 */
@Composable
fun SwipeRow(
    id: String,
    group: SwipeGroup,
    deleteLabel: String,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
    onDone: (() -> Unit)? = null,
    content: @Composable () -> Unit,
) {
    val c = Today.colors
    val animate = Today.motion.animate
    val density = LocalDensity.current
    // Thresholds are kept in dp and turned into px for the current density.
    val revealPx = with(density) { SwipeRules.reveal.toPx() }
    val farMinPx = with(density) { SwipeRules.farMin.toPx() }
    val farMaxPx = with(density) { SwipeRules.farMax.toPx() }

    val scope = rememberCoroutineScope()
    val offset = remember { SwipeOffset(scope) }
    // Keyed on group and id so this row recomposes only when its own open state flips, not on
    // every change in the group.
    val open by remember(group, id) { derivedStateOf { group.isOpen(id) } }
    val x = offset.x
    // The distance a row must be pulled to arm a far swipe depends on the measured row width and
    // on the min and max limits.
    val farAt = SwipeRules.farAt(offset.width, farMinPx, farMaxPx)
    val armed = SwipeRules.armed(x, farAt)
    // Latest handlers, read when the gesture ends, without restarting the gesture.
    val currentOnDone by rememberUpdatedState(onDone)
    val currentOnDelete by rememberUpdatedState(onDelete)

    // Snap to the open or closed position whenever the row is not being dragged.
    LaunchedEffect(open, revealPx, animate, offset.released) {
        // Skipped while a finger is down so the settle animation never fights the drag. Keying on
        // offset.released restarts this after a drag ends, so the row settles even when open did
        // not change.
        if (!offset.dragging) offset.settle(if (open) -revealPx else 0f, animate)
    }
    // Delete is drawn muted only mid-drag and short of armed. A row resting open shows it in ink.
    val pullingUnarmed = !armed && offset.dragging

    Box(
        modifier
            .clipToBounds()
            .onGloballyPositioned { coords ->
                offset.coords = coords
                // Until the first layout the width is unknown, so farAt is worked out from the
                // previous width.
                offset.width = coords.size.width.toFloat()
            }
            .swipeDrag(
                offset = offset,
                group = group,
                id = id,
                reveal = revealPx,
                farMin = farMinPx,
                farMax = farMaxPx,
                canDone = { currentOnDone != null },
            ) { end ->
                when (end) {
                    // onDone is optional, so a swipe ending as DONE does nothing when no handler
                    // is set.
                    SwipeRules.End.DONE -> currentOnDone?.invoke()
                    SwipeRules.End.DELETE -> currentOnDelete()
                    else -> Unit
                }
            },
        contentAlignment = Alignment.TopStart,
    ) {
        // ── Reveal: painted only while pulled ──
        if (x != 0f) {
            Box(Modifier.matchParentSize(), contentAlignment = Alignment.TopStart) {
                if (x > 0f) { // Done: grows with the pull, turns ink once armed
                    Box(
                        Modifier
                            .align(AbsoluteAlignment.CenterLeft)
                            .width(with(density) { x.toDp() })
                            .fillMaxHeight()
                            .background(if (armed) c.ink else c.well),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        Text(
                            stringResource(R.string.done),
                            modifier = Modifier.absoluteOffset(x = 18.dp),
                            color = if (armed) c.surface else c.ink2,
                            softWrap = false,
                            maxLines = 1,
                            style = Today.type.button.copy(fontWeight = FontWeight.SemiBold),
                        )
                    }
                } else { // Delete: at least the reveal width, ink unless pulled short of armed
                    // At least the reveal width, so the button has its full size even during a
                    // short pull. Example: reveal 80 px and x = -30 gives width 80; x = -120 gives
                    // 120. A tap closes the group before deleting.
                    Box(
                        Modifier
                            .align(AbsoluteAlignment.CenterRight)
                            .width(with(density) { max(-x, revealPx).toDp() })
                            .fillMaxHeight()
                            .background(if (!pullingUnarmed) c.ink else c.well)
                            .pressClick(deleteLabel, onClick = {
                                group.close()
                                currentOnDelete()
                            }),
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        // A fixed reveal-width slot at the end keeps the label centred in the part
                        // that is uncovered when the row rests open, however wide the box grows.
                        Box(Modifier.width(SwipeRules.reveal), contentAlignment = Alignment.Center) {
                            Text(
                                stringResource(R.string.swipe_del),
                                color = if (!pullingUnarmed) c.surface else c.ink2,
                                softWrap = false,
                                maxLines = 1,
                                style = Today.type.button.copy(fontWeight = FontWeight.SemiBold),
                            )
                        }
                    }
                }
            }
        }
        // ── Foreground: the row follows the offset; while open, a tap on it closes the group.
        Box(
            Modifier
                .absoluteOffset { IntOffset(offset.x.roundToInt(), 0) }
                .drawBehind { if (offset.x != 0f) drawRect(c.bg) }, // page color behind the moved row
            contentAlignment = Alignment.TopStart,
        ) {
            content()
            // While open, this layer takes taps so the content below does not get them. A tap
            // closes the group.
            if (open) Box(
                Modifier
                    .matchParentSize()
                    .pointerInput(group) {
                        detectTapGestures(onTap = { group.close() })
                    },
            )
        }
    }
}

/**
 * The drag gesture of a row; reports how the swipe ended through [onEnd].
 */
private fun Modifier.swipeDrag(
    offset: SwipeOffset,
    group: SwipeGroup,
    id: String,
    reveal: Float,
    farMin: Float,
    farMax: Float,
    canDone: () -> Boolean,
    onEnd: (SwipeRules.End) -> Unit,
): Modifier = composedSwipe { m, view ->
    m.pointerInput(offset, group, id, reveal) {
        // Runs on the View read in composedSwipe.
        swipeDragGesture(group, id, reveal, offset, canDone, farMin, farMax, view, onEnd)
    }
}

// Composed only to read LocalView.
private fun Modifier.composedSwipe(
    block: (Modifier, View) -> Modifier,
): Modifier = composed { block(this, LocalView.current) }
