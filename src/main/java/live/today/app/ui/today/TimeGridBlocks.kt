/*
 * Draws one day's timed task blocks inside a time grid at 1 dp per minute, placing each block from
 * its TimeGridLayout placement, and draws the drag preview for this day. Each block supports a
 * drag-to-move gesture and, when allowed, a bottom-edge resize. Both gestures change state owned
 * by the caller (dragMove, resizingTaskId, resizePreviewMin), so every column can read the same
 * drag or resize. A move runs in order: onDragStart creates the DragMoveState, onDrag rewrites its
 * target day and minute, and onDragEnd commits through latestOnSchedule and then clears it.
 * Callbacks are read through State holders when a gesture ends, so a gesture coroutine that
 * outlives a recomposition still calls the current lambda.
 */
package live.today.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.zIndex
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.time.LocalDate

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import live.today.app.core.TimeGridLayout
import live.today.app.data.Live
import live.today.app.data.Task
import live.today.app.ui.components.StartSquare
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

/** Timed-блоки одного дня в сетке времени и превью перетаскивания. */
@Composable
internal fun BoxWithConstraintsScope.TimeGridBlocks(
    blocks: List<TimeGridLayout.PlacedBlock<Task>>,
    d: TodayColors,
    live: Live?,
    background: List<Live>,
    date: LocalDate,
    latestDates: State<List<LocalDate>>,
    colRects: Map<LocalDate, Rect>,
    density: Density,
    latestOnSchedule: State<((task: Task, date: LocalDate, toDest: String?) -> Unit)>,
    onOpen: ((Task) -> Unit)?,
    dragMove: MutableState<DragMoveState?>,
    resizingTaskId: MutableState<String?>,
    resizePreviewMin: MutableIntState,
    trayRect: MutableState<Rect?>,
    gridBodyRect: MutableState<Rect?>,
    latestOnResize: State<((task: Task, durMin: Int) -> Unit)>,
    onSquare: (Task) -> Unit,
    onLongStart: ((Task) -> Unit)?,
) {
        // Blocks are drawn in list order, with zIndex raising the block being resized. The move
        // preview for this day is drawn after the loop at zIndex 5, above every block.
        for (pb in blocks) {
            val task = pb.value
            // This is true for the block being moved, in whatever column it started. It fades to
            // 35% alpha while the preview marks the target.
            val dragSource = dragMove.value?.task?.id == task.id
            // While this task is being resized, the live preview length replaces the stored one.
            // Otherwise the length has a floor of 15, so a 540–545 block counts as 15 minutes.
            val previewDur = if (resizingTaskId.value == task.id) resizePreviewMin.intValue
                else (pb.end - pb.start).coerceAtLeast(15)

            val topDp = pb.start.dp
            // The height has a floor of 24 dp, so a 15-minute block is drawn taller than its span
            // and can overlap the block below it.
            val heightDp = max(24, previewDur).dp
            // Overlapping blocks share the width equally. max(1, …) keeps a zero column count from
            // dividing by zero. With maxWidth 300 dp and 3 cols, colW is 100 dp, so col 1 starts
            // at 102 dp and is 96 dp wide.
            val colW = maxWidth / max(1, pb.cols)
            val leftDp = colW * pb.col + 2.dp
            val widthDp = (colW - 4.dp).coerceAtLeast(24.dp)
            // If the category has no tint, the block falls back to d.accent for its stripe and
            // border.
            val accent = TimeGridLayout.categoryTintHex(task.category)
                ?.let { Color(it) } ?: d.accent
            val blockBg = if (task.isDone) d.well.copy(alpha = 0.72f) else d.surface
            val startSt = squareStateOf(task, live, background)
            // This holds the block's last layout coordinates, keyed by task id. onDrag needs them
            // to turn the local pointer position into root coordinates before testing colRects,
            // gridBodyRect and trayRect.
            val coords = remember(task.id) { mutableStateOf<LayoutCoordinates?>(null) }

            Box(
                Modifier
                    .offset(x = leftDp, y = topDp)
                    .width(widthDp)
                    .height(heightDp)
                    .zIndex(if (resizingTaskId.value == task.id) 4f else 1f)
                    .alpha(if (dragSource) 0.35f else 1f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(blockBg)
                    .border(
                        1.dp,
                        if (resizingTaskId.value == task.id) accent else accent.copy(alpha = 0.4f),
                        RoundedCornerShape(8.dp),
                    )
                    .drawBehind { drawRect(accent, size = size.copy(width = 3.dp.toPx())) }
                    .onGloballyPositioned { coords.value = it }
                    .pointerInput(task.id, date, pb.start, pb.end) {
                        // Перенос блока: день и минута берутся из колонки под пальцем.
                        var grabY = 0f
                        // onDragEnd receives no pointer position, so the last root-space position
                        // is kept here for the tray test. If no drag event arrived, it stays at
                        // Offset.Zero.
                        var lastPointer = Offset.Zero
                        detectDragGestures(
                            onDragStart = { offset ->
                                grabY = offset.y
                                dragMove.value = DragMoveState(
                                    task = task,
                                    targetDay = date,
                                    targetMin = pb.start,
                                    durationMin = pb.end - pb.start,
                                )
                            },
                            onDrag = { change, _ ->
                                change.consume()
                                val origin = coords.value ?: return@detectDragGestures
                                lastPointer = origin.localToRoot(change.position)
                                val body = gridBodyRect.value
                                val day = latestDates.value.firstOrNull { colRects[it]?.contains(lastPointer) == true }
                                val colTop = day?.let { colRects[it] }?.top
                                val targetMin = if (colTop != null && body != null && body.contains(lastPointer)) {
                                    // The block's top equals the pointer minus the grab offset
                                    // minus the column top, and in dp this equals minutes. The
                                    // result snaps to 15 and is clamped to 0..1425. For example,
                                    // 607 dp gives 40.47, which rounds to 40 and becomes 600
                                    // minutes.
                                    val blockTop = with(density) { (lastPointer.y - grabY - colTop).toDp() }
                                    ((blockTop.value / 15f).roundToInt() * 15).coerceIn(0, 1440 - 15)
                                } else null
                                dragMove.value = dragMove.value?.let {
                                    // The task and duration carry over unchanged. Day or minute
                                    // become null when the pointer leaves every column or the grid
                                    // body, which hides the preview. If dragMove was already
                                    // cleared, it stays null.
                                    DragMoveState(
                                        task = it.task,
                                        targetDay = day,
                                        targetMin = targetMin,
                                        durationMin = it.durationMin,
                                    )
                                }
                            },
                            onDragEnd = {
                                val dm = dragMove.value
                                if (dm != null) {
                                    val targetDay = dm.targetDay
                                    val targetMin = dm.targetMin
                                    // The tray test comes first. A drop on the tray reschedules to
                                    // this block's own date with a null destination. A drop that
                                    // is neither on the tray nor on a valid column and minute
                                    // commits nothing.
                                    if (trayRect.value?.contains(lastPointer) == true) {
                                        latestOnSchedule.value(dm.task, date, null)
                                    } else if (targetDay != null && targetMin != null) {
                                        // The snapped minute is passed as text formatted by
                                        // TimeGridLayout.fmtHm, not as an integer.
                                        latestOnSchedule.value(dm.task, targetDay, TimeGridLayout.fmtHm(targetMin))
                                    }
                                }
                                dragMove.value = null
                            },
                            onDragCancel = { dragMove.value = null },
                        )
                    }
                    .clickable { onOpen?.invoke(task) }
                    .padding(start = 7.dp, top = 3.dp, end = 5.dp, bottom = 4.dp),
            ) {
                // The column holds the start square and title on one row, with an optional time
                // range below it.
                Column(Modifier.fillMaxSize()) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // The tap and long-press lambdas are remembered per task and callback, so
                        // StartSquare gets the same lambda instances across recompositions.
                        StartSquare(
                            startSt,
                            task.title,
                            onTap = remember(task, onSquare) { { onSquare(task) } },
                            onLongPress = if (onLongStart != null) remember(task, onLongStart) {
                                { onLongStart(task) }
                            } else null,
                        )
                        // The line count follows previewDur. During a resize, a block that grows
                        // past 45 minutes shows a second title line straight away.
                        val maxLines = when {
                            previewDur >= 45 -> 2
                            else -> 1
                        }
                        Text(
                            task.title,
                            style = Today.type.tab.copy(
                                color = if (task.isDone) d.mute else d.ink,
                                fontWeight = FontWeight.Medium,
                                textDecoration = if (task.isDone) TextDecoration.LineThrough
                                    else TextDecoration.None,
                            ),
                            maxLines = maxLines,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    // The time range appears only for blocks of 35 minutes or more.
                    if (previewDur >= 35) {
                        val start = TimeGridLayout.fmtHm(pb.start)
                        // The end uses previewDur, so it tracks a resize live. It is capped at
                        // 1440: a start of 1410 with 60 minutes shows an end of 1440.
                        val end = TimeGridLayout.fmtHm(minOf(1440, pb.start + previewDur))
                        Text(
                            "$start–$end",
                            style = Today.type.tab.copy(color = d.ink3, fontSize = 10.sp),
                            modifier = Modifier.padding(top = 1.dp),
                            maxLines = 1,
                        )
                    }
                }

                // The resize handle is offered only for tasks that are neither inRule nor done.
                if (!task.inRule && !task.isDone && previewDur >= 15) {
                    // This accumulates the raw vertical drag in pixels since onDragStart, keyed by
                    // task id.
                    val resizeSt = remember(task.id) { mutableFloatStateOf(0f) }
                    // The resize steps are added to the laid-out length, not to previewDur, so
                    // they count from the length before the gesture.
                    val origDur = pb.end - pb.start
                    Box(
                        Modifier
                            .align(Alignment.BottomCenter)
                            .fillMaxWidth()
                            .height(12.dp)
                            .pointerInput(task.id, origDur, pb.start) {
                                // Pixels are converted to dp (minutes) and rounded to 15-minute
                                // steps. A 46 dp drag gives 3.07, so 3 steps; 60 minutes becomes
                                // 105. Dragging up 100 dp gives −7 steps, and the 15-minute floor
                                // holds. onDragEnd repeats the same formula, so the committed
                                // length matches the last preview.
                                detectDragGestures(
                                    onDragStart = {
                                        resizeSt.floatValue = 0f
                                        resizingTaskId.value = task.id
                                        resizePreviewMin.intValue = origDur.coerceAtLeast(15)
                                    },
                                    onDrag = { change, drag ->
                                        change.consume()
                                        resizeSt.floatValue += drag.y
                                        // Шаг изменения длительности — 15 минут (1 dp на минуту).
                                        val q = (with(density) { resizeSt.floatValue.toDp().value } / 15f).roundToInt()
                                        resizePreviewMin.intValue = max(15, origDur + q * 15)
                                    },
                                    onDragEnd = {
                                        val q = (with(density) { resizeSt.floatValue.toDp().value } / 15f).roundToInt()
                                        val dur = max(15, origDur + q * 15)
                                        latestOnResize.value(task, dur)
                                        resizingTaskId.value = null
                                        resizePreviewMin.intValue = 0
                                    },
                                    onDragCancel = {
                                        resizingTaskId.value = null
                                        resizePreviewMin.intValue = 0
                                    },
                                )
                            },
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // A short bar marks the bottom edge as the resize grip.
                        Box(
                            Modifier
                                .width(22.dp)
                                .height(3.dp)
                                .clip(RoundedCornerShape(2.dp))
                                .background(d.hair2),
                        )
                    }
                }
            }
        }

        // This preview reads the shared move state, so it appears in whichever column is the
        // target, including one different from the source.
        val live = dragMove.value
        if (live != null && live.targetDay == date && live.targetMin != null) {
            val rm = live
            // The null check on targetMin just above makes this non-null assertion hold.
            val startY = rm.targetMin!!
            // The end is capped at the day's end. Starting at 1380 with 120 minutes ends at 1440,
            // a height of 60 dp, with the same 24 dp floor as the blocks.
            val endY = min(1440, startY + rm.durationMin)
            Box(
                Modifier
                    .offset(x = 2.dp, y = startY.dp)
                    .width((maxWidth - 4.dp).coerceAtLeast(24.dp))
                    .height(max(24, endY - startY).dp)
                    .zIndex(5f)
                    .clip(RoundedCornerShape(8.dp))
                    .background(d.accent.copy(alpha = 0.16f))
                    .border(1.5.dp, d.accent, RoundedCornerShape(8.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Column {
                    Text(
                        rm.task.title,
                        style = Today.type.tab.copy(color = d.ink, fontWeight = FontWeight.SemiBold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The range shows the snapped target time, computed again on each drag update.
                    Text(
                        "${TimeGridLayout.fmtHm(startY)}–${TimeGridLayout.fmtHm(endY)}",
                        style = Today.type.tab.copy(color = d.accent, fontSize = 10.sp),
                    )
                }
            }
        }
}
