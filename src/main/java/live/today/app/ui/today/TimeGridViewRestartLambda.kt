/*
 * Holds every TimeGridView argument plus two changed-flag words and a default-flag word as fields,
 * and acts as a (Composer, Int) -> Unit. When invoked, it hands all of them, the supplied composer
 * and the supplied changed value to restartTimeGridView.
 */
package live.today.app.ui.today

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import java.time.LocalDate
import live.today.app.data.Live
import live.today.app.data.Task

/** 캡처한 TimeGridView 인자와 플래그를 Composer와 함께 restartTimeGridView로 넘기는 람다. */
class TimeGridViewRestartLambda(
    val tasks: List<Task>,
    val blocks: List<Task>,
    val startDate: LocalDate,
    val endDate: LocalDate,
    val live: Live,
    val days: List<LocalDate>,
    val weekView: Boolean,
    val onTaskClick: (Task) -> Unit,
    val onTaskDelete: (Task) -> Unit,
    val onTaskDone: (Task) -> Unit,
    val onTaskToggle: (Task) -> Unit,
    val onSchedule: (Task, LocalDate, String?) -> Unit,
    val onDrag: (Int, Int) -> Unit,
    val content: (Int, Int, Int, Int, Int) -> Unit,
    val modifier: Modifier,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int
) : Function2<Composer, Int, Unit> {
    /**
     * Only composer and changed come from the caller; the stored changedFlags, changedFlags1 and
     * defaultFlags are passed as they were captured, so repeated calls replay the same inputs.
     */
    override operator fun invoke(
        composer: Composer,
        changed: Int
    ) {
        // Order must match restartTimeGridView's parameters exactly: neighbours share types (two
        // List<Task>, two LocalDate, three Int flags), so a swap would still compile.
        restartTimeGridView(
            tasks,
            blocks,
            startDate,
            endDate,
            live,
            days,
            weekView,
            onTaskClick,
            onTaskDelete,
            onTaskDone,
            onTaskToggle,
            onSchedule,
            onDrag,
            content,
            modifier,
            changedFlags,
            changedFlags1,
            defaultFlags,
            composer,
            changed
        )
    }
}
