package live.today.app.ui.review

import java.time.LocalDate
import live.today.app.data.ReviewText
import live.today.app.data.Stat
import live.today.app.data.WeekReview

/**
 * Screen state for one week's review; defaults mean the current week, with no known author.
 */
data class ReviewUi(
    val stat: Stat<WeekReview>,
    val text: ReviewText,
    val saved: Boolean,
    // The week in view, and whether that's the current week.
    val week: LocalDate? = null,
    val isCurrent: Boolean = true,
    // Who wrote the text, if known.
    val by: ReviewBy? = null,
)
