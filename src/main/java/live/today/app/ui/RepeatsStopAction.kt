/*
 * Adapts RepeatsViewModel's stop to a (RepeatRule) -> Unit callback, forwarding each rule
 * unchanged to the view model.
 */
package live.today.app.ui

import live.today.app.data.RepeatRule
import live.today.app.ui.repeats.RepeatsViewModel

internal class RepeatsStopAction(private val viewModel: RepeatsViewModel) : (RepeatRule) -> Unit {
    override fun invoke(repeatRule: RepeatRule) {
        viewModel.stop(repeatRule)
    }
}
