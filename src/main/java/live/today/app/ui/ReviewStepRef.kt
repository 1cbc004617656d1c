/*
 * A function object that passes an Int delta to the review view model's step.
 */
package live.today.app.ui

import live.today.app.ui.review.ReviewViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ReviewStepRef(private val vm: ReviewViewModel) : (Int) -> Unit {
    override fun invoke(delta: Int) = vm.step(delta)
}
