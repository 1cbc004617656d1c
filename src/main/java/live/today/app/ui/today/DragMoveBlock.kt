/*
 * Adds a long-press drag to one placed block. At start, the block's root position plus the press
 * offset and a fresh DragMoveState go through updateDragPosition. That state records the task, the
 * block length, the origin date and the start; for example, start 540 and end 600 give length 60.
 * Each move feeds the root pointer position back through updateDragPosition. On release, the state
 * is cleared first and then passed to onSchedule with the target day and the fmtHm-formatted
 * target minute, or null. Cancel only clears it.
 */
package live.today.app.ui.today

import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import java.time.LocalDate
import live.today.app.core.TimeGridLayout
import live.today.app.data.Task

/** 통합 드래그 — 롱프레스 후 블록을 끌어 놓은 날·시각으로 예약. 규칙 소속이거나 완료된 블록은 제외. */
internal suspend fun PointerInputScope.dragMoveBlock(
    task: Task,
    block: TimeGridLayout.PlacedBlock<Task>,
    date: LocalDate,
    blockCoords: MutableState<LayoutCoordinates?>,
    density: androidx.compose.ui.unit.Density,
    trayRect: MutableState<Rect?>,
    latestDates: androidx.compose.runtime.State<List<LocalDate>>,
    colRects: Map<LocalDate, Rect>,
    gridBodyRect: MutableState<Rect?>,
    dragMove: MutableState<DragMoveState?>,
    latestOnSchedule: androidx.compose.runtime.State<(Task, LocalDate, String?) -> Unit>,
) {
    // Returns before any detector is installed, so these blocks never produce drag state or
    // schedule calls.
    if (task.inRule || task.isDone) return
    // If the block has no coordinates yet, the drag starts from Offset.Zero. Later moves are
    // skipped until both state and coordinates exist. change.position is block-local, so adding
    // positionInRoot keeps all positions in root space. Reading latestOnSchedule at release uses
    // the callback that is current then.
    detectDragGesturesAfterLongPress(
        onDragStart = { offs ->
            val coords = blockCoords.value
            val start = if (coords != null) coords.positionInRoot() + offs else Offset.Zero
            dragMove.value = updateDragPosition(density, trayRect, latestDates, colRects, gridBodyRect, start, DragMoveState(task, block.end - block.start, date, block.start))
        },
        onDragEnd = {
            val drag = dragMove.value
            dragMove.value = null
            val day = drag?.targetDay
            if (drag != null && day != null) latestOnSchedule.value(drag.task, day, drag.targetMin?.let { TimeGridLayout.fmtHm(it) })
        },
        onDragCancel = { dragMove.value = null },
        onDrag = { change, offset ->
            change.consume()
            val drag = dragMove.value ?: return@detectDragGesturesAfterLongPress
            val coords = blockCoords.value ?: return@detectDragGesturesAfterLongPress
            dragMove.value = updateDragPosition(density, trayRect, latestDates, colRects, gridBodyRect, coords.positionInRoot() + change.position, drag)
        },
    )
}
