package live.today.app.core

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

import live.today.app.data.Span

// ---------------------------------------------------------------------------
// Date / grid helpers (Monday-start weeks)
// ---------------------------------------------------------------------------

/** The Monday on/before this date. */
fun LocalDate.mondayOf(): LocalDate = with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
@JvmName("mondayOfDate") fun mondayOf(date: LocalDate): LocalDate = date.mondayOf()

/** 0 = Monday … 6 = Sunday. */
fun LocalDate.weekdayIndex(): Int = dayOfWeek.value - 1

fun weekDays(anchor: LocalDate): List<LocalDate> {
    val mon = anchor.mondayOf()
    return (0 until 7).map { mon.plusDays(it.toLong()) }
}

fun monthGrid(anchor: LocalDate): List<LocalDate> {
    val first = anchor.withDayOfMonth(1)
    val start = first.mondayOf()
    val leading = first.weekdayIndex()
    // Rounds up to whole weeks. A 31-day month starting on Wednesday has leading 2: (2 + 31 + 6) /
    // 7 = 5 weeks, so 35 cells.
    val total = ((leading + first.lengthOfMonth() + 6) / 7) * 7 // whole weeks covering the month
    return (0 until total).map { start.plusDays(it.toLong()) }
}

fun spanDates(span: Span, anchor: LocalDate): List<LocalDate> = when (span) {
    Span.WEEK -> weekDays(anchor)
    // The grid includes days of the neighbouring months, so it is filtered back to the anchor's
    // own month and year.
    Span.MONTH -> monthGrid(anchor).filter { it.month == anchor.month && it.year == anchor.year }
}

/** Monday-based weekday index (0 = Monday) to Sunday-based BYDAY index (0 = Sunday). */
fun toByday(index: Int): Int = (index + 1) % 7

/** Sunday-based BYDAY index (0 = Sunday) to Monday-based weekday index (0 = Monday). */
fun fromByday(byday: Int): Int = (byday + 6) % 7
