package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import live.today.app.data.Span
import live.today.app.data.SpanState

// Emits the week or month span only while the list shows a week or a month; otherwise null.
class SpanFlowTransform(private val viewModel: TodayViewModel) {
    suspend fun transform(collector: FlowCollector<SpanState?>, triple: Triple<SchedMode, SchedView, LocalDate>) {
        val (mode, view, anchor) = triple
        val repo = viewModel.repo
        // Grid mode and the day view get a single null, after which the flow completes.
        val flow = if (mode != SchedMode.LIST) flowOf(null) else when (view) {
            SchedView.DAY -> flowOf(null)
            SchedView.WEEK -> repo.span(Span.WEEK, anchor)
            SchedView.MONTH -> repo.span(Span.MONTH, anchor)
        }
        // Suspends until the chosen flow completes, relaying every span state it emits.
        collector.emitAll(flow)
    }
}
