package live.today.app.data.demo

import java.time.LocalDate
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.Span
import live.today.app.data.SpanState

/** State narrowed to one span: the span's days plus the dated tasks that fall on one
 *  of them. */
class SpanStateFlow(private val flow: Flow<DemoRepository.State>, private val span: Span,
                    private val anchor: LocalDate, private val repository: DemoRepository)
    : Flow<SpanState> {
    /**
     * Each collect starts its own collection of the upstream flow, using the span and anchor fixed
     * at construction.
     */
    override suspend fun collect(collector: FlowCollector<SpanState>) = flow.collect(
        SpanStateCollector(collector, span, anchor, repository)
    )
}
