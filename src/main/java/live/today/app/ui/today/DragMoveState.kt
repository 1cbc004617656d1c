package live.today.app.ui.today

import java.time.LocalDate

import live.today.app.data.Task

/** A move drag: [task] aimed at [targetDay] with start minute [targetMin], or null for no
 *  start time. [durationMin] is the task's length in minutes. */
internal data class DragMoveState(
    val task: Task,
    val durationMin: Int,
    val targetDay: LocalDate?,
    val targetMin: Int?,
)
