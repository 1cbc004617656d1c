/*
 * Wraps ReviewViewModel's save as a no-argument callback that calls it on each invocation.
 */
package live.today.app.ui

import live.today.app.ui.review.ReviewViewModel

internal class ReviewSaveAction(private val viewModel: ReviewViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.save()
    }
}
