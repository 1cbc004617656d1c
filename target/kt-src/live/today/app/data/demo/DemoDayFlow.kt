package live.today.app.data.demo

import java.time.LocalDate

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.DayState

/** Projects the demo store into the [DayState] of [date]. */
class DemoDayFlow(
    private val source: Flow<DemoRepository.State>,
    private val date: LocalDate,
    private val repository: DemoRepository,
) : Flow<DayState> {
    /**
     * Each collect starts a fresh collection of source, projecting every emission onto this date.
     */
    override suspend fun collect(collector: FlowCollector<DayState>) {
        source.collect(DemoDayCollector(collector, date, repository))
    }
}
