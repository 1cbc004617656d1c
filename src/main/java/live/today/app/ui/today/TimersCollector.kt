package live.today.app.ui.today

import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.Timers

/** Reacts to the live timers state stream by dismissing any rest
 * offer when a rest timer takes the front. */
internal class TimersCollector(private val viewModel: TodayViewModel) : FlowCollector<Timers> {
    override suspend fun emit(value: Timers) {
        val front = value.front
        // A null front means no timer is showing, so the rest offer stays.
        if (front != null && front.isRestTimer) viewModel.dismissRestOffer()
    }
}
