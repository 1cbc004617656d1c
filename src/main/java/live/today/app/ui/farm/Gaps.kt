package live.today.app.ui.farm

import java.time.LocalDate
import java.time.ZoneId
import live.today.app.data.FarmCell
import live.today.app.data.FarmDay
import live.today.app.data.Gap

// Which gaps a fill covers. A day is 48 half-hour cells; cell k runs from k * 30 to k * 30 + 30
// minutes. On today nothing reaches past the current minute.

/** The gaps to fill: all of the day's gaps, or with [slot] just that blank cell. */
fun gapsFor(day: FarmDay, slot: Int?, today: LocalDate, nowMinute: Int): List<Gap> {
    if (slot == null) return day.coverage?.gaps.orEmpty()
    return listOfNotNull(blankGap(day, slot, slot + 1, today, nowMinute))
}

/**
 * The whole blank run around [slot] when the sheet shows only its one cell ([single]); null when
 * there is no cell or the run is that cell.
 */
fun wholeFor(day: FarmDay, slot: Int?, single: Gap?, today: LocalDate, nowMinute: Int): Gap? {
    if (slot == null || single == null) return null
    var from = slot
    var to = slot + 1
    while (from > 0 && blank(day, from - 1)) from--
    while (to < 48 && blank(day, to)) to++
    val whole = blankGap(day, from, to, today, nowMinute) ?: return null
    return whole.takeIf { it.startMs != single.startMs || it.endMs != single.endMs }
}

private fun kindAt(day: FarmDay, i: Int): FarmCell? = day.coverage?.cells?.getOrNull(i)?.kind ?: day.cells.getOrNull(i)

private fun blank(day: FarmDay, i: Int): Boolean = kindAt(day, i) == FarmCell.NONE

/**
 * Cells [from] until [to] as a gap, cut at the current minute on today. A gap the day already
 * lists with the same bounds is returned as listed, with its activity hints.
 */
private fun blankGap(day: FarmDay, from: Int, to: Int, today: LocalDate, nowMinute: Int): Gap? {
    if (!blank(day, from)) return null
    val start = from * 30
    val end = if (day.date == today) minOf(to * 30, nowMinute) else to * 30
    if (end <= start) return null
    val dayStart = day.date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
    val startMs = dayStart + start * 60_000L
    val endMs = dayStart + end * 60_000L
    day.coverage?.gaps?.firstOrNull { it.startMs == startMs && it.endMs == endMs }?.let { return it }
    // The tasks either side come from the listed gap this cell lies in, if any.
    val around = day.coverage?.gaps?.firstOrNull { it.startMs <= startMs && endMs <= it.endMs }?.around.orEmpty()
    return Gap(hm(start), hm(end), startMs, endMs, end - start, around = around)
}

private fun hm(m: Int) = "%02d:%02d".format(m / 60, m % 60)
