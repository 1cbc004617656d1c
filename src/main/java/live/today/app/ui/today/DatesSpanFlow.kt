package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.SpanState

/** Narrows each upstream span emission to the tasks on [dates],
 * reporting [dates] as the span's own dates. */
internal class DatesSpanFlow(
    private val upstream: Flow<SpanState>, private val dates: List<LocalDate>,
) : Flow<SpanState> {
    override suspend fun collect(collector: FlowCollector<SpanState>) {
        // With an empty [dates] every task is dropped, yet loaded still passes through, so the
        // span can read loaded and empty.
        upstream.collect { s ->
            collector.emit(SpanState(
                dates = dates, tasks = s.tasks.filter { it.day in dates }, loaded = s.loaded,
            ))
        }
    }
}
