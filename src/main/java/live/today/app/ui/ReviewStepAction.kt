/*
 * Adapts ReviewViewModel's step to an (Int) -> Unit callback, passing the index through unchecked.
 */
package live.today.app.ui

import live.today.app.ui.review.ReviewViewModel

internal class ReviewStepAction(private val viewModel: ReviewViewModel) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.step(index)
    }
}
