/*
 * A no-argument function object that forwards to the review view model's save.
 */
package live.today.app.ui

import live.today.app.ui.review.ReviewViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ReviewSaveRef(private val vm: ReviewViewModel) : () -> Unit {
    override fun invoke() = vm.save()
}
