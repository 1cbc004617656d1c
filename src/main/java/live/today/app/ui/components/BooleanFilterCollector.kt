/*
 * Wraps a Boolean collector and forwards only true values; false emissions are dropped.
 */
package live.today.app.ui.components

import kotlinx.coroutines.flow.FlowCollector

internal class BooleanFilterCollector(private val collector: FlowCollector<Boolean>) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (value) collector.emit(value)
    }
}
