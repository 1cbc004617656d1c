package live.today.app.data.demo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.ItemsState

/** Projects the demo store into the [ItemsState]. */
class DemoItemsFlow(private val source: Flow<DemoRepository.State>) : Flow<ItemsState> {
    /**
     * Each collect starts a new collection of source, mapping every emission to items.
     */
    override suspend fun collect(collector: FlowCollector<ItemsState>) {
        source.collect(DemoItemsCollector(collector))
    }
}
