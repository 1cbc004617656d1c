/*
 * Checks the schedule grid's pure layout helpers against fixed inputs: lanes for overlapping
 * blocks, opening scroll offsets, block lengths, drag snapping, hh:mm reading and printing, and
 * the dates a week or month covers. Each assertion compares a whole list, so one line covers
 * several cases, and no shared state or Android parts are involved.
 */
package live.today.app.core

import java.time.LocalDate
import live.today.app.core.TimeGridLayout.TimedItem
import live.today.app.core.TimeGridLayout.durationMinOf
import live.today.app.core.TimeGridLayout.fmtHm
import live.today.app.core.TimeGridLayout.parseHm
import live.today.app.core.TimeGridLayout.pomodorosFromMinutes
import live.today.app.core.TimeGridLayout.snapMinutes
import live.today.app.data.Span
import org.junit.Assert.assertEquals
import org.junit.Test

/** The rules the schedule's grid and spans rest on: block lanes and lengths, snapping, scrolling, weeks and months. */
class TimeGridLayoutTest {
    @Test
    fun `overlapping blocks share their group's lanes, longer first, and a lane is free again where its block ends`() {
        fun at(id: String, start: Int, end: Int) = TimedItem(id, id, start, end)
        // Trace: b (540–630) is longer than a (540–600) and takes lane 0, a takes lane 1, c starts
        // at 600 where a ends and reuses lane 1, d starts at 640 after b ends at 630 and gets lane
        // 0; all four form one group of 2 lanes, while e at 720 overlaps nothing and has 1.
        val placed = TimeGridLayout.layoutDayBlocks(listOf(at("c", 600, 660), at("a", 540, 600), at("b", 540, 630), at("d", 640, 700), at("e", 720, 750)))
        assertEquals(
            listOf("b" to (0 to 2), "a" to (1 to 2), "c" to (1 to 2), "d" to (0 to 2), "e" to (0 to 1)),
            placed.map { it.value to (it.col to it.cols) },
        )
        // The grid opens two hours before now (at 8:00 before 6:00), and one day left of the focused column.
        assertEquals(listOf(480, 720, 840), listOf(5 * 60, 14 * 60, 23 * 60).map { TimeGridLayout.initialScrollTop(it) })
        // With columns 100 wide, focus 3 opens one column back at 200; focus 6 would give 500 but
        // stops at 340, and with only 2 columns the offset is 0.
        assertEquals(listOf(200, 340, 0), listOf(3 to 7, 6 to 7, 3 to 2).map { (focus, cols) -> TimeGridLayout.initialScrollLeft(focus, cols, 100, 400, 40) })
    }

    @Test
    fun `a block lasts its duration or its pomodoros, drags snap to 15 minutes, and times read and print as hh-mm`() {
        // Two pomodoros give 60 minutes and none gives 30, twelve stop at 240, and an explicit
        // duration wins but is held between 15 and 720.
        assertEquals(listOf(60, 30, 240, 15, 720), listOf(durationMinOf(2), durationMinOf(null), durationMinOf(12), durationMinOf(2, 5), durationMinOf(2, 900)))
        // 37.4 minutes round to the nearest quarter hour, 30; results stay between 0 and 1425.
        assertEquals(listOf(30, 1425, 0), listOf(37.4f, 1500f, -10f).map { snapMinutes(it) })
        // 45 minutes count as 2 pomodoros, 10 still count as 1, and 600 stop at 8.
        assertEquals(listOf(2, 1, 8), listOf(45, 10, 600).map { pomodorosFromMinutes(it) })
        // Seconds after hh:mm are ignored, but 24:00, a one-digit hour and null all read as null.
        assertEquals(listOf(570, null, null, null), listOf("09:30:00", "24:00", "9:30", null).map { parseHm(it) })
        // Printing clamps: 1440 prints as 24:00 and a negative value as 00:00.
        assertEquals(listOf("01:15", "24:00", "00:00"), listOf(75, 1440, -5).map { fmtHm(it) })
    }

    @Test
    fun `a week runs Monday to Sunday, a month grid covers whole weeks and its span only the month's days`() {
        val sunday = LocalDate.of(2025, 3, 16)
        // Sunday, March 16 belongs to the week starting Monday, March 10.
        assertEquals((10..16).map { LocalDate.of(2025, 3, it) }, spanDates(Span.WEEK, sunday))
        // March 2025 starts on a Saturday: six weeks from Monday, February 24.
        val grid = monthGrid(sunday)
        assertEquals(42 to LocalDate.of(2025, 2, 24), grid.size to grid.first())
        assertEquals((1..31).map { LocalDate.of(2025, 3, it) }, spanDates(Span.MONTH, sunday))
        // February 2021 starts on a Monday and has 28 days, so its grid is exactly four weeks.
        assertEquals(28, monthGrid(LocalDate.of(2021, 2, 1)).size)
        // Index 0 of the Monday-first week maps to 1 and index 6 to 0; fromByday reverses that, so
        // 0 maps back to 6.
        assertEquals(listOf(1, 0, 6), listOf(toByday(0), toByday(6), fromByday(0)))
    }
}
