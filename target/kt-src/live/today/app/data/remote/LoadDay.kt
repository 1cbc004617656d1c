package live.today.app.data.remote

import java.time.LocalDate

import live.today.app.data.DayState
import live.today.app.data.Span

/**
 * Fetches [date] and awaits it, then fire-and-forget prefetches the previous and next day
 * plus the enclosing week.
 */
internal suspend fun RestRepository.loadDay(date: LocalDate): DayState {
    val state = fetchDay(date)
    // Prefetches launch only after the requested day resolves; if fetchDay throws, none of them
    // start.
    ahead("day:" + date.minusDays(1L), { fetchDay(date.minusDays(1L)) })
    ahead("day:" + date.plusDays(1L), { fetchDay(date.plusDays(1L)) })
    ahead(weekKey(date), { fetchSpan(Span.WEEK, date) })
    return state
}
