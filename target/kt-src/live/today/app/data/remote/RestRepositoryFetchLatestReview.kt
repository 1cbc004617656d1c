package live.today.app.data.remote

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.decodeFromString

import live.today.app.data.TodayException

/** The newest saved review from `/api/review/latest`; an undecodable reply is a [TodayException.BadReply]. */
internal suspend fun RestRepository.fetchReview(): LatestReviewDto = coroutineScope {
    val r = async {
        val body = http.get("/api/review/latest")
        // Decoding errors extend IllegalArgumentException and become BadReply; errors from
        // http.get sit outside this try and propagate unwrapped.
        try {
            todayJson.decodeFromString<LatestReviewDto>(body)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
    }
    r.await()
}
