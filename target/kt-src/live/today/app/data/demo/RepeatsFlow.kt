package live.today.app.data.demo

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import live.today.app.data.RepeatsState

/**
 * Cold flow: every collect subscribes to source again and maps each state through
 * RepeatsCollector.
 */
class RepeatsFlow(private val source: kotlinx.coroutines.flow.Flow<DemoRepository.State>, private val repository: DemoRepository) : kotlinx.coroutines.flow.Flow<RepeatsState> {
  override suspend fun collect(collector: FlowCollector<RepeatsState>) {
  source.collect(RepeatsCollector(collector, repository))
  }
}
