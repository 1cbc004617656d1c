/*
 * Calls close on the given SwipeGroup for every emitted Boolean, ignoring its value.
 */
package live.today.app.ui.components

import kotlinx.coroutines.flow.FlowCollector

private class CloseSwipesCollector(private val group: SwipeGroup) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        group.close()
    }
}
