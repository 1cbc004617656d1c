package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import live.today.app.data.DayState

// Emits the day only while the list shows a single day; otherwise an empty day.
class DayFlowTransform(private val viewModel: TodayViewModel) {
    suspend fun transform(collector: FlowCollector<DayState>, triple: Triple<SchedMode, SchedView, LocalDate>) {
        val (mode, view, anchor) = triple
        val repo = viewModel.repo
        // Any other mode or view gets an empty placeholder for the anchor, so collectors always
        // receive a non-null DayState.
        val flow = if (mode != SchedMode.LIST || view != SchedView.DAY) {
            flowOf(DayState(anchor, emptyList(), emptyList(), 0, false))
        } else {
            repo.day(anchor)
        }
        collector.emitAll(flow)
    }
}
