package live.today.app.data.demo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.Task

/** A single task by [id], looked up again on every state. */
class TaskFlow(private val flow: Flow<DemoRepository.State>, private val id: String)
    : Flow<Task?> {
    /**
     * Each collect runs the upstream flow afresh for the same id.
     */
    override suspend fun collect(collector: FlowCollector<Task?>) = flow.collect(
        TaskCollector(collector, id)
    )
}
