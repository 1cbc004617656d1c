/*
 * Turns vertical drags on a task block's bottom handle into a duration preview and commits it only
 * on release. Each drag step adds its distance in dp to the accumulator, and that sum is added to
 * the original duration as minutes. The raw value is then passed through
 * TimeGridLayout.snapMinutes with a cap of min(720, 1440 - block.start), so a block starting at
 * 1200 is capped at 240.
 */
package live.today.app.ui.today

import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density

import live.today.app.core.TimeGridLayout
import live.today.app.data.Task

/** 块底部把手上下拖动时更新预览时长与累计位移（纯逻辑，无 UI）。 */
suspend fun resizeTaskDrag(
    scope: PointerInputScope,
    task: Task,
    origDur: Int,
    deltaDpAccum: MutableFloatState,
    resizingTaskId: MutableState<String?>,
    resizePreviewMin: MutableIntState,
    latestOnResize: State<(Task, Int) -> Unit>,
    density: Density,
    block: TimeGridLayout.PlacedBlock<Task>,
) {
    // A drag start resets the accumulator and sets the preview to the original duration. A drag
    // end clears the resizing id and calls the callback only if the preview differs from origDur
    // and is at least 15. A cancel clears the id without calling back.
    scope.detectVerticalDragGestures(
        onDragStart = {
            deltaDpAccum.floatValue = 0f
            resizingTaskId.value = task.id
            resizePreviewMin.intValue = origDur
        },
        onDragEnd = {
            val v = resizePreviewMin.intValue
            resizingTaskId.value = null
            if (v != origDur && v >= 15) latestOnResize.value.invoke(task, v)
        },
        onDragCancel = {
            resizingTaskId.value = null
        },
        onVerticalDrag = { change, amount ->
            change.consume()
            deltaDpAccum.floatValue += with(density) { amount.toDp() }.value
            val raw = origDur + deltaDpAccum.floatValue
            // 时长上限：12 小时，且不超过当天结束
            val maxDur = minOf(720, 1440 - block.start)
            resizePreviewMin.intValue =
                TimeGridLayout.snapMinutes(raw, 15, 15, maxDur)
        },
    )
}
