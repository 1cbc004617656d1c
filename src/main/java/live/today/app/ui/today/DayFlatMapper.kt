/*
 * Maps a view and date to a flow of view-and-state pairs, loading repository day data only for the
 * day view.
 */
package live.today.app.ui.today

import java.time.LocalDate
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.map
import live.today.app.data.DayState

class DayFlatMapper(private val viewModel: TodayViewModel) {
    suspend operator fun invoke(collector: FlowCollector<Any?>, pair: Pair<SchedView, LocalDate>) {
        val (view, date) = pair
        // Other views get one placeholder DayState with empty lists, zero and false, so downstream
        // still gets the view.
        collector.emitAll(
            if (view == SchedView.DAY) viewModel.repo.day(date).map { view to it }
            else flowOf(view to DayState(date, emptyList(), emptyList(), 0, false)),
        )
    }
}
