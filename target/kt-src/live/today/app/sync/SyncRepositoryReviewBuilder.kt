package live.today.app.sync

import java.time.LocalDate

import live.today.app.data.ReviewText
import live.today.app.data.Stat
import live.today.app.data.WeekReview
import live.today.app.data.WeekStats

/** 按目标周读一回的结果。 */
private class SyncRepositoryReviewBuilder(private val monday: LocalDate) {
    /**
     * Without a pulse value, stats fall back to zeros for monday; pomodoros always come from week,
     * and persisted means at least one saved version.
     */
    suspend operator fun invoke(pulse: Stat<WeekStats>, week: LocalWeek): Stat<WeekReview> =
        Stat(
            WeekReview(
                stats = (pulse.value ?: WeekStats(monday, 0, 0, 0, 0, emptyList())).copy(pomodoros = week.pomodoros),
                text = week.text ?: ReviewText(),
                persisted = week.versions > 0,
                author = week.authorDeviceId,
                savedAt = week.savedAt,
                versions = week.versions,
                lastPlan = week.lastPlan,
            ),
            pulse.at,
            pulse.failed,
        )
}
