/*
 * Turns the grid mode, grid view and anchor date into a flow of what the time grid shows, and
 * forwards every value of that flow to the collector. The day view wraps that day's non-null items
 * in a one-entry GridSpan. The three-day view reads the week span, or two week spans combined when
 * the days fall in different weeks. The week view passes the week span through unchanged.
 */
package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import live.today.app.core.TimeGridLayout
import live.today.app.core.mondayOf
import live.today.app.data.Span
import live.today.app.data.Task

// Emits the days shown by the time grid; three days that cross a week boundary need both weeks.
class GridSpanFlowTransform(private val viewModel: TodayViewModel) {
    suspend fun transform(collector: FlowCollector<Any?>, triple: Triple<SchedMode, GridView, LocalDate>) {
        val (mode, view, anchor) = triple
        val repo = viewModel.repo
        // Outside grid mode, the flow emits a single null and then completes.
        val flow = if (mode != SchedMode.GRID) flowOf(null) else when (view) {
            GridView.DAY -> repo.day(anchor).map { d ->
                GridSpan(mapOf(anchor to d.items.filterNotNull()))
            }
            GridView.THREE -> {
                val days = TimeGridLayout.threeDays(anchor)
                // If the first and last of the three days share a Monday, one week span covers all
                // of them.
                if (mondayOf(days.first()) == mondayOf(days.last())) {
                    repo.span(Span.WEEK, anchor).map { s ->
                        GridSpan(s.days.filterKeys { it in days }.mapValues { (_, v) -> v.filterNotNull() })
                    }
                } else {
                    combine(
                        repo.span(Span.WEEK, days.first()),
                        repo.span(Span.WEEK, days.last()),
                    ) { a, b ->
                        val m = mutableMapOf<LocalDate, List<Task>>()
                        m += a.days.filterKeys { it in days }.mapValues { (_, v) -> v.filterNotNull() }
                        m += b.days.filterKeys { it in days }.mapValues { (_, v) -> v.filterNotNull() }
                        GridSpan(m)
                    }
                }
            }
            GridView.WEEK -> repo.span(Span.WEEK, anchor)
        }
        collector.emitAll(flow)
    }
}
