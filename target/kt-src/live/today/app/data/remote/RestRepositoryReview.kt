package live.today.app.data.remote

import java.time.LocalDate

import live.today.app.data.WeekReview

/** Fetches the review for the given week. */
internal suspend fun RestRepository.review(week: LocalDate): WeekReview = fetchReview(week)
