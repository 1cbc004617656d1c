/*
 * Adapts RepeatsViewModel's toggleDay to a two-argument callback, forwarding the rule and day Int
 * unchanged and in order.
 */
package live.today.app.ui

import live.today.app.data.RepeatRule
import live.today.app.ui.repeats.RepeatsViewModel

internal class RepeatsToggleDayAction(private val viewModel: RepeatsViewModel) : (RepeatRule, Int) -> Unit {
    override fun invoke(repeatRule: RepeatRule, day: Int) {
        viewModel.toggleDay(repeatRule, day)
    }
}
