package live.today.app.data

import java.time.LocalDate

/** ホーム画面の1日分の状態。 */
data class DayState(
    val date: LocalDate,
    val tasks: List<Task>,
    val overdue: List<Task> = emptyList(),
    val undatedCount: Int = 0,
    val loaded: Boolean = true,
)
