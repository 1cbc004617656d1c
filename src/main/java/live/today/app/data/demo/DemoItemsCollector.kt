/*
 * Forwards each store snapshot downstream as an ItemsState holding only its task list; the rest of
 * the snapshot is dropped.
 */
package live.today.app.data.demo

import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.ItemsState

/** Projects an upstream state into the [ItemsState]. */
class DemoItemsCollector(private val collector: FlowCollector<ItemsState>) :
    FlowCollector<DemoRepository.State> {
    override suspend fun emit(value: DemoRepository.State) {
        collector.emit(ItemsState(tasks = value.tasks))
    }
}
