package live.today.app.ui.today

import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.DayState

/**
 * Pairs each emitted [DayState] with the view it was collected for.
 */
class ViewStateCollector(
    private val collector: FlowCollector<Pair<SchedView, DayState>>,
    private val view: SchedView,
) : FlowCollector<DayState> {
    /**
     * Tags every state with the same view, e.g. (view, state1), (view, state2).
     */
    override suspend fun emit(value: DayState) { collector.emit(view to value) }
}
