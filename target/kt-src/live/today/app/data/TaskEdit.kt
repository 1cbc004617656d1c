package live.today.app.data

import java.time.LocalDate

/**
 * Patch-style edit payload; null or [Change.Keep] means "leave this field alone".
 */
data class TaskEdit(
    val title: String? = null,
    val status: TaskStatus? = null,
    val day: Change<LocalDate?> = Change.Keep,
    val time: Change<String?> = Change.Keep,
    val scheduledDurationMinutes: Change<Int?> = Change.Keep,
    val remind: Boolean? = null,
    val remindBefore: Int? = null,
    val remindAt: Change<Long?> = Change.Keep,
    val note: String? = null,
    val category: Change<String?> = Change.Keep,
    val pomodoros: Change<Int?> = Change.Keep,
    val rest: Boolean? = null,
    val remindOffsetMin: Change<Int?> = Change.Keep,
)
