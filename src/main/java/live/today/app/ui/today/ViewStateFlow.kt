/*
 * Wraps a day-state flow so each emitted state arrives paired with one fixed view; every collect
 * re-collects the wrapped flow.
 */
package live.today.app.ui.today

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.DayState

class ViewStateFlow(
    private val flow: Flow<DayState>,
    private val view: SchedView,
) : Flow<Pair<SchedView, DayState>> {
    override suspend fun collect(collector: FlowCollector<Pair<SchedView, DayState>>) {
        flow.collect(ViewStateCollector(collector, view))
    }
}
