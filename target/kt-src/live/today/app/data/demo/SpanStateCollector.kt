package live.today.app.data.demo

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.core.spanDates
import live.today.app.data.Span
import live.today.app.data.SpanState

/** State narrowed to one span: the span's days plus the dated tasks that fall on one
 *  of them. */
class SpanStateCollector<T>(private val collector: FlowCollector<SpanState>, private val span: Span,
                            private val anchor: LocalDate, private val repository: DemoRepository)
    : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a State throws ClassCastException here.
        val state = value as DemoRepository.State
        // Days are recomputed on every state, even when only tasks changed.
        val days = spanDates(span, anchor)
        val inSpan = days.toSet()
        // The set makes each task's day lookup a hash check rather than a list scan.
        val carriers = repository.dated(state.tasks).filter { it.day in inSpan }
        collector.emit(SpanState(days, carriers))
    }
}
