/*
 * Assembles the review for the week of the anchor, or of the repository's today when the anchor is
 * null, combining demo statistics, that week's saved review and the previous week's plan, stamped
 * with the clock's time.
 */
package live.today.app.data.demo

import java.time.LocalDate

import live.today.app.core.mondayOf
import live.today.app.data.ReviewText
import live.today.app.data.Stat
import live.today.app.data.UntimedAs
import live.today.app.data.WeekReview
import live.today.app.data.WeekStats

internal fun reviewStat(
    state: DemoRepository.State,
    untimedAs: UntimedAs,
    anchor: LocalDate?,
    repository: DemoRepository,
): Stat<WeekReview> {
    val monday = mondayOf(anchor ?: repository.today)
    val saved = state.reviews[monday]
    // The review carries the previous week's plan, without blank lines.
    val carried = state.reviews[monday.minusDays(7)]
    // When untimed time counts as rest, reckon the total and each day's shares that way.
    var stats = DemoData.weekStats(repository.today, monday, repository.nowMinute())
    // Only the coverage changes here; if the stats carry no coverage, it stays null.
    if (untimedAs == UntimedAs.REST) {
        stats =
            stats.copy(
                coverage =
                    stats.coverage?.let { coverage ->
                        coverage.copy(
                            total = coverage.total.restReckoned(),
                            days = coverage.days.map { it.copy(shares = it.shares.restReckoned()) },
                        )
                    }
            )
    }
    // Without a saved review, text is an empty ReviewText and versions is 0; savedThisWeek is true
    // only when versions is above zero, so a saved entry with 0 versions counts as unsaved.
    return Stat(
        WeekReview(
            stats = stats,
            text = saved?.text ?: ReviewText(),
            savedThisWeek = (saved?.versions ?: 0) > 0,
            authorDeviceId = saved?.authorId,
            savedAt = saved?.savedAt,
            versions = saved?.versions ?: 0,
            lastPlan = carried?.text?.plan.orEmpty().filter { it.isNotBlank() },
        ),
        repository.clock.now(),
    )
}
