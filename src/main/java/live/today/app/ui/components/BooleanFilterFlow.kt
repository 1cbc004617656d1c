/*
 * Wraps a Boolean flow so that each collection routes the source through BooleanFilterCollector,
 * which passes on only true values.
 */
package live.today.app.ui.components

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class BooleanFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(BooleanFilterCollector(collector))
    }
}
