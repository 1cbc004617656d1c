package live.today.app.data.demo

import kotlinx.coroutines.flow.FlowCollector

import live.today.app.core.mondayOf
import live.today.app.data.RepeatRule
import live.today.app.data.RepeatsState

class RepeatsCollector(private val collector: FlowCollector<RepeatsState>, private val repository: DemoRepository) : FlowCollector<DemoRepository.State> {
  override suspend fun emit(value: DemoRepository.State) {
  // today is read on every emit, so the week start follows the current date; rules missing from
  // weeks get an empty map.
  collector.emit(RepeatsState(value.rules.map { rule -> RepeatRule(rule.id, rule.title, rule.repeat, rule.pomodoros, value.weeks[rule.id] ?: emptyMap(), mondayOf(repository.today), repository.today, rule.steps, rule.rest, rule.time, rule.category, rule.remind, rule.remindBefore, rule.remindOffsetMin, rule.note) }))
  }
}
