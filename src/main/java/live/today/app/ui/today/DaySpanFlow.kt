package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.DayState
import live.today.app.data.SpanState

/** One day's state adapted to the span shape, its dates being
 * just [date]; tasks and `loaded` pass through unchanged. */
internal class DaySpanFlow(
    private val upstream: Flow<DayState>, private val date: LocalDate,
) : Flow<SpanState> {
    override suspend fun collect(collector: FlowCollector<SpanState>) {
        // One emission per upstream state; unlike DatesSpanFlow, tasks are not filtered by date,
        // so every task passes.
        upstream.collect { s ->
            collector.emit(SpanState(dates = listOf(date), tasks = s.tasks, loaded = s.loaded))
        }
    }
}
