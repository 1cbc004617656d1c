package live.today.app.data.demo

import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.RepeatsState

/** Projects an upstream state into the [RepeatsState]. */
class DemoRepeatsCollector(private val collector: FlowCollector<RepeatsState>) :
    FlowCollector<DemoRepository.State> {
    /**
     * Forwards the rules as they are; tasks and reviews do not reach this state.
     */
    override suspend fun emit(value: DemoRepository.State) {
        collector.emit(RepeatsState(rules = value.rules))
    }
}
