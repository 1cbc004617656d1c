package live.today.app.data.remote

import java.time.LocalDate

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

import live.today.app.data.DayState

/**
 * The `today` list for [date], plus the overdue list and the undated count, which are only
 * fetched when [date] is today. The three reads run in parallel.
 *
 * Rows are filtered to [date], since the list can also carry rows of other days.
 */
internal suspend fun RestRepository.fetchDay(date: LocalDate): DayState = coroutineScope {
    // Read once so all three reads agree on today, even if the clock passes midnight meanwhile.
    val today = clock.today()
    val rowsJob = async { list("today", date) }
    // Other dates skip both requests: overdue stays empty and undated zero.
    val overdueJob = async { if (date != today) emptyList() else list("overdue", today) }
    val undatedJob = async { if (date != today) 0 else list("undated", null).size }
    val rows = rowsJob.await().filter { it.day == date }
    val overdue = overdueJob.await()
    val undated = undatedJob.await()
    DayState(date, rows, overdue, undated)
}
