package live.today.app.data.demo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.RepeatsState

/** Projects the demo store into the [RepeatsState]. */
class DemoRepeatsFlow(private val source: Flow<DemoRepository.State>) : Flow<RepeatsState> {
    /**
     * Each collect starts a new collection of source, mapping every emission to rules.
     */
    override suspend fun collect(collector: FlowCollector<RepeatsState>) {
        source.collect(DemoRepeatsCollector(collector))
    }
}
