package live.today.app.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusTarget
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.roundToInt
import live.today.app.ui.components.BottomCard
import live.today.app.ui.theme.Today

/** Records the root bounds of the element that opens panel [p] and attaches
 *  its focus requester, so the panel can anchor to it and return focus. */
fun Modifier.anchorOf(a: Anchors, p: Panel): Modifier =
    onGloballyPositioned {
        val r = it.boundsInRoot()
        // The entry is written only when the bounds differ, so repeated layout passes don't
        // rewrite it.
        if (a.bounds[p] != r) a.bounds[p] = r
    }.focusRequester(a.focus.getValue(p))

/** True while the user navigates with a hardware keyboard. */
@Composable
fun keyboardMode(): Boolean = LocalInputModeManager.current.inputMode == InputMode.Keyboard

/** Requests focus, ignoring failures (e.g. the target isn't attached yet). */
fun FocusRequester.tryFocus() {
    runCatching { requestFocus() }
}

/** Draws a stroked outline just outside the content bounds, inset vertically by [dy]. */
fun DrawScope.focusOutline(ink: Color, dy: Dp = 0.dp) {
    val stroke = 1.5.dp.toPx()
    // A stroke is centred on the rect edge, so half its width is added to keep a 2dp gap. With the
    // defaults, inset is 2.75dp and the rect grows by 5.5dp each way.
    val inset = 2.dp.toPx() + stroke / 2
    val dyPx = dy.toPx()
    drawRect(
        ink,
        topLeft = Offset(-inset, dyPx - inset),
        size = Size(size.width + inset * 2, size.height - 2 * dyPx + inset * 2),
        style = Stroke(stroke),
    )
}

/** Shows [focusOutline] while focused, only in keyboard mode. */
fun Modifier.focusRing(dy: Dp = 0.dp): Modifier = composed {
    val ink = Today.colors.ink
    val kb = keyboardMode()
    var focused by remember { mutableStateOf(false) }
    onFocusChanged { focused = it.isFocused }
        .drawWithContent {
            drawContent()
            if (focused && kb) focusOutline(ink, dy)
        }
}

/**
 * Takes the element out of focus traversal and focus requests.
 */
fun Modifier.noTabStop(): Modifier = focusProperties { canFocus = false }

/** A single tab stop over [count] items laid out in [cols] columns: arrows move
 *  the [Roving] cursor among the [enabled] items, Home/End jump to the ends,
 *  Enter/Space/center pick the current one. */
fun Modifier.roving(
    r: Roving,
    chosen: Int,
    count: Int,
    cols: Int,
    requester: FocusRequester? = null,
    enabled: (Int) -> Boolean = { true },
    onPick: (Int) -> Unit,
): Modifier {
    // Cursor moves count positions in this filtered list, not item numbers. With count 6, cols 3
    // and item 2 disabled, usable is [0,1,3,4,5], so Down from item 1 lands on item 5.
    val usable = (0 until count).filter(enabled)
    return then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
        .onKeyEvent { e ->
            if (e.type != KeyEventType.KeyDown || usable.isEmpty()) return@onKeyEvent false
            // If that item isn't usable, indexOf gives -1 and the cursor is treated as the first
            // usable item.
            val cur = usable.indexOf(r.at(chosen)).coerceAtLeast(0)
            val step = when (e.key) {
                // In a single column, Left and Right give a step of 0. The cursor stays put but
                // the key is still consumed, so focus doesn't leave sideways.
                Key.DirectionRight -> if (cols > 1) 1 else 0
                Key.DirectionLeft -> if (cols > 1) -1 else 0
                Key.DirectionDown -> cols
                Key.DirectionUp -> -cols
                else -> null
            }
            when {
                e.key == Key.MoveHome -> r.cursor = usable.first()
                e.key == Key.MoveEnd -> r.cursor = usable.last()
                // A step past either end is ignored rather than wrapped, and the key is still
                // reported as handled.
                step != null -> (cur + step).takeIf { it in usable.indices }?.let { r.cursor = usable[it] }
                e.key == Key.Enter || e.key == Key.NumPadEnter ||
                    e.key == Key.Spacebar || e.key == Key.DirectionCenter -> onPick(usable[cur])
                else -> return@onKeyEvent false
            }
            // Handled keys return true, so the default focus search doesn't also move focus.
            true
        }
        .onFocusChanged {
            r.focused = it.isFocused
            // The cursor is cleared on focus loss, so it doesn't outlive the focus.
            if (!it.isFocused) r.cursor = null
        }
        .focusProperties { canFocus = usable.isNotEmpty() }
        .focusTarget()
}

/** Escape closes the panel; focus can't leave the group by moving out of it. */
@OptIn(ExperimentalComposeUiApi::class)
private fun Modifier.panelKeys(onEscape: () -> Unit): Modifier =
    onKeyEvent {
        // Only KeyDown closes the panel, so a single press calls onEscape once.
        if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) {
            onEscape()
            true
        } else {
            false
        }
    }.focusProperties { exit = { FocusRequester.Cancel } }
        .focusGroup()

/** Shared frame for detail panels: when [anchored], a card placed below
 *  [anchor] (flipped above or clamped inside the window when it doesn't fit);
 *  otherwise a [BottomCard] sheet. Both close on Escape. */
@Composable
fun PanelFrame(
    anchored: Boolean,
    title: String,
    anchor: Rect?,
    width: Dp,
    onClose: (fromEscape: Boolean) -> Unit,
    onBounds: (Rect) -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    if (!anchored) {
        // The sheet is capped at 72% of screen height, for example 576dp on an 800dp-tall screen.
        val maxH = (LocalConfiguration.current.screenHeightDp * 0.72f).dp
        BottomCard(title, { onClose(true) }) {
            Column(
                Modifier.fillMaxWidth().heightIn(max = maxH)
                    .verticalScroll(rememberScrollState())
                    .panelKeys { onClose(true) }
                    .padding(bottom = 4.dp),
            ) { content() }
        }
        // The sheet path skips the BackHandler and the anchored layout below.
        return
    }
    val c = Today.colors
    // Back is reported as fromEscape = true, the same as Escape.
    BackHandler { onClose(true) }
    // Root position of the layout, used to move root-space anchors into it.
    var origin by remember { mutableStateOf(Offset.Zero) }
    // The card is laid out over the whole window so it can be placed anywhere in it.
    Layout(
        modifier = Modifier.fillMaxSize().imePadding().onGloballyPositioned { coords ->
            val p = coords.positionInRoot()
            // The value is written only when it changes, and measurement reads it, so a move
            // re-runs the measure policy.
            if (p != origin) origin = p
        },
        content = {
            Column(
                Modifier.onGloballyPositioned { onBounds(it.boundsInRoot()) }
                    .shadow(12.dp).background(c.surface)
                    .border(1.dp, c.hair2)
                    .semantics { paneTitle = title }
                    .verticalScroll(rememberScrollState())
                    .panelKeys { onClose(true) }
                    .padding(12.dp),
            ) { content() }
        },
        // Rebuilt when the width or anchor changes so the card is re-placed.
        measurePolicy = remember(width, anchor) {
            MeasurePolicy { measurables, constraints ->
                val margin = 8.dp.roundToPx()
                val gap = 6.dp.roundToPx()
                // Width is capped to the window minus both margins and never goes below 0. For
                // example, 360dp in a 340dp window becomes 324dp.
                val w = width.roundToPx().coerceAtMost(constraints.maxWidth - 2 * margin).coerceAtLeast(0)
                // Height is capped the same way, so a taller panel scrolls inside the card instead
                // of overflowing.
                val p = measurables.first().measure(Constraints(
                    minWidth = w, maxWidth = w,
                    maxHeight = (constraints.maxHeight - 2 * margin).coerceAtLeast(0),
                ))
                // No anchor: centered horizontally, a third of the way down.
                val a = (anchor ?: Rect(Offset((constraints.maxWidth - p.width) / 2f, constraints.maxHeight / 3f), Size.Zero)).translate(-origin)
                // Below the anchor, kept inside the margins; flipped above
                // when it doesn't fit below and there is room above.
                var x = a.left.roundToInt()
                // Shifts left so the card ends at the right margin, but not past the left margin.
                // With a 1000px window, an 8px margin and a 300px card at left 800, x becomes 692.
                if (x + p.width > constraints.maxWidth - margin) {
                    x = max(margin, constraints.maxWidth - margin - p.width)
                }
                var y = a.bottom.roundToInt() + gap
                val above = a.top.roundToInt() - gap - p.height
                // The clamp applies the top margin last, so the top margin wins if the space can't
                // hold the card.
                when {
                    y + p.height <= constraints.maxHeight - margin -> Unit
                    above >= margin -> y = above // flip: room above
                    else -> y = y.coerceAtMost(constraints.maxHeight - margin - p.height).coerceAtLeast(margin)
                }
                layout(constraints.maxWidth, constraints.maxHeight) { p.place(x, y) }
            }
        },
    )
}
