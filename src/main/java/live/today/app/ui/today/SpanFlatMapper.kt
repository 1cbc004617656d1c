/*
 * Turns a view and date into a flow of repository span data, picking week or month span by view.
 */
package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import live.today.app.data.Span

class SpanFlatMapper(private val viewModel: TodayViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, pair: Pair<SchedView, LocalDate>) {
        val (view, date) = pair
        collector.emitAll(
            when (view) {
                // The day view has no span, so this emits a single null.
                SchedView.DAY -> flowOf(null)
                SchedView.WEEK -> viewModel.repo.span(Span.WEEK, date)
                SchedView.MONTH -> viewModel.repo.span(Span.MONTH, date)
            },
        )
    }
}
