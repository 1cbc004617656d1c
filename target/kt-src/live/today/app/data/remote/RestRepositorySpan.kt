package live.today.app.data.remote

import java.time.LocalDate

import live.today.app.data.Span
import live.today.app.data.SpanState

/**
 * Fetches the requested span, then schedules fetches of the previous and next span of the same
 * kind (week or month) so that neighbouring pages are ready ahead of time.
 */
internal suspend fun RestRepository.span(
    span: Span,
    anchor: LocalDate,
): SpanState {
    // Awaited first, so if this fetch throws, no neighbour prefetch is scheduled.
    val state = fetchSpan(span, anchor)
    if (span == Span.WEEK) {
        ahead(anchor.minusWeeks(1).weekKey()) { fetchSpan(Span.WEEK, anchor.minusWeeks(1)) }
        ahead(anchor.plusWeeks(1).weekKey()) { fetchSpan(Span.WEEK, anchor.plusWeeks(1)) }
    } else {
        // Every span other than WEEK pages by calendar month.
        ahead(anchor.minusMonths(1).monthKey()) { fetchSpan(Span.MONTH, anchor.minusMonths(1)) }
        ahead(anchor.plusMonths(1).monthKey()) { fetchSpan(Span.MONTH, anchor.plusMonths(1)) }
    }
    return state
}
