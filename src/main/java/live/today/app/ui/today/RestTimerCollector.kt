package live.today.app.ui.today

import kotlinx.coroutines.flow.FlowCollector
import live.today.app.data.Timers

/**
 * Dismisses the rest offer once a rest timer is at the front of the running timers.
 */
private class RestTimerCollector(private val model: TodayViewModel) : FlowCollector<Timers> {
    override suspend fun emit(value: Timers) {
        val front = value.front
        // A rest timer behind the front one, or no timer, leaves the offer.
        if (front != null && front.isRestTimer) model.dismissRestOffer()
    }
}
