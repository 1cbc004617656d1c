/*
 * A function object that passes each review text it receives to the review view model's edit.
 */
package live.today.app.ui

import live.today.app.data.ReviewText
import live.today.app.ui.review.ReviewViewModel

@Suppress("MemberVisibilityCanBePrivate", "unused")
internal class ReviewEditRef(private val vm: ReviewViewModel) : (ReviewText) -> Unit {
    override fun invoke(text: ReviewText) = vm.edit(text)
}
