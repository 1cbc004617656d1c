/*
 * Adapts TodayViewModel's longStartNext to a (NextStep) -> Unit callback, forwarding each step
 * unchanged to the view model.
 */
package live.today.app.ui

import live.today.app.data.NextStep
import live.today.app.ui.today.TodayViewModel

internal class TodayLongStartNextAction(private val viewModel: TodayViewModel) : (NextStep) -> Unit {
    override fun invoke(nextStep: NextStep) {
        viewModel.longStartNext(nextStep)
    }
}
