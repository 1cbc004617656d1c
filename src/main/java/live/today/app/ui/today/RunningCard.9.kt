package live.today.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp
import live.today.app.data.Live
import live.today.app.data.Task
import live.today.app.ui.capped
import live.today.app.ui.theme.Today

/** Rows a card group owns — the running set plus the parked set. */
@Composable
fun BackgroundRows(
    items: List<Live>,
    cb: LiveCallbacks,
    /** When true, rows past the cap collapse behind one summary row. */
    collapsible: Boolean,
    /** Asked to open (true) or close (false) the collapsed group. */
    onOpenChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    isFirst: Boolean = true,
    /** Running-card title rects, reported as each row lays out;
     *  null where nothing consumes them. */
    rects: TitleRects? = null,
    /** Parked tasks hang in the same rows as the running set and count
     *  against the same cap. */
    parked: List<Task> = emptyList(),
    parkedCb: ParkedCallbacks = ParkedCallbacks(),
) {
    val colors = Today.colors
    // Running keys are remembered per item set; parked keys follow them.
    val keys = remember(items) { cardKeys(items) } + parked.map { "park-${it.id}" }
    // Running rows precede parked.
    val hung = items.map<Live, Hung>(Hung::Run) + parked.map(Hung::Park)
    // keys and hung line up index for index (running first, then parked), so each index from cap
    // addresses both lists.
    val cap = capped(hung.indices.toList(), 3, collapsible)
    // Hairline borders drawn behind the rows; the top one only when not first.
    val drawn = modifier.fillMaxWidth().background(colors.surface).drawBehind {
        // Lines are stroked centred on their coordinates, so each edge is inset by half the stroke
        // to keep the full width inside the bounds.
        val sw = 1.dp.toPx()
        val half = sw / 2
        if (!isFirst)
            drawLine(colors.hair2, Offset(0f, half), Offset(size.width, half), sw)
        drawLine(colors.hair2, Offset(half, 0f), Offset(half, size.height), sw)
        drawLine(colors.hair2, Offset(size.width - half, 0f), Offset(size.width - half, size.height), sw)
        drawLine(colors.hair2, Offset(0f, size.height - half), Offset(size.width, size.height - half), sw)
    }
    Column(drawn) {
        cap.rows.forEachIndexed { i, idx ->
            // Each row is keyed by its card key so it composes into its own subtree.
            key(keys[idx]) {
                when (val h = hung[idx]) {
                    is Hung.Run -> {
                        val item = h.live
                        // Keyed on the card key, so this item's rect is dropped from r when its
                        // row leaves composition, for example when it folds away.
                        rects?.let { r -> DisposableEffect(keys[idx]) { onDispose { r.forget(item) } } }
                        val onRect: ((Rect) -> Unit)? = rects?.let { r ->
                            { rect -> r.record(liveKey(item), rect) }
                        }
                        BackgroundRow(item, cb, isFirst = i > 0, onRectChanged = onRect)
                    }
                    is Hung.Park -> ParkedRow(h.task, parkedCb, isFirst = i > 0)
                }
            }
        }
        val titleAt: (Int) -> String = remember(hung) {
            { i ->
                when (val h = hung[i]) {
                    is Hung.Run -> h.live.title
                    is Hung.Park -> h.task.title
                }
            }
        }
        // Hidden rows show as one fold listing their titles; tapping it asks to open.
        if (cap.more.isNotEmpty())
            BackgroundFold(cap.more.map(titleAt), false, { onOpenChange(true) }, true)
        else if (collapsible && hung.size > 3)
            BackgroundFold(emptyList(), true, { onOpenChange(false) }, true)
    }
}
