package live.today.app.data

import java.time.LocalDate

/**
 * One recurring-task rule plus its status per day of the week starting at
 * [weekStart].
 */
data class RepeatRule(
    val id: String,
    val title: String,
    val days: List<Int>,
    val pomodoros: Int?,
    val week: Map<LocalDate, TaskStatus>,
    val weekStart: LocalDate,
    val today: LocalDate,
    val steps: List<Task> = emptyList(),
    val rest: Boolean = false,
    val time: String? = null,
    val category: String? = null,
    val remind: Boolean = false,
    val remindBefore: Int = 0,
    val remindOffsetMin: Int? = null,
    val note: String = "",
) {
    /** The pending task this rule stands for. */
    fun toTask(): Task = Task(
        id = id, title = title, status = TaskStatus.PENDING, time = time,
        pomodoros = pomodoros, steps = steps, remind = remind,
        remindBefore = remindBefore, note = note, repeat = days, category = category,
        rest = rest, inRule = true, remindOffsetMin = remindOffsetMin,
    )
}
