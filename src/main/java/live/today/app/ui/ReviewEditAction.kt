/*
 * Adapts ReviewViewModel's edit to a (ReviewText) -> Unit callback, forwarding each text value
 * unchanged to the view model.
 */
package live.today.app.ui

import live.today.app.data.ReviewText
import live.today.app.ui.review.ReviewViewModel

internal class ReviewEditAction(private val viewModel: ReviewViewModel) : (ReviewText) -> Unit {
    override fun invoke(reviewText: ReviewText) {
        viewModel.edit(reviewText)
    }
}
