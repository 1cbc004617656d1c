package live.today.app.data.demo

import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.Task

class TaskCollector(private val collector: FlowCollector<Task?>, private val id: String) : FlowCollector<DemoRepository.State> {
  override suspend fun emit(value: DemoRepository.State) {
  val t = value.tasks.findTask(id)
	  // If no task has this id, the rules are searched instead; null is emitted when neither
	  // matches.
	  collector.emit(
    if (t != null) {
      // Keep the series link only while its repeat rule still exists
      val link = t.seriesId?.takeIf { sid -> value.rules.any { it.id == sid } }
      t.copy(seriesId = link) ?: value.rules.findTask(id)
    } else value.rules.findTask(id)
  )
  }
}
