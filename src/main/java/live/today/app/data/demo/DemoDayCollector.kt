/*
 * Maps each store snapshot to one DayState for a fixed date and emits it downstream, one output
 * per upstream value.
 */
package live.today.app.data.demo

import java.time.LocalDate

import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.DayState

/** Projects an upstream state into the [DayState] of [date]. */
class DemoDayCollector(
    private val collector: FlowCollector<DayState>,
    private val date: LocalDate,
    private val repository: DemoRepository,
) : FlowCollector<DemoRepository.State> {
    override suspend fun emit(value: DemoRepository.State) {
        // Overdue items and the undated count are filled only when date equals the repository's
        // today; other dates get an empty list and zero.
        val isToday = date == repository.today
        val dated = repository.dated(value.tasks)
        collector.emit(
            DayState(
                date = date,
                tasks = dated.filter { it.day == date },
                overdue = if (isToday) dated.filter { it.day != null && it.day < repository.today && !it.isDone } else emptyList(),
                undatedCount = if (isToday) value.tasks.count { it.day == null && !it.isDone } else 0,
            )
        )
    }
}
