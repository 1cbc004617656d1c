package live.today.app.ui.farm

import java.time.LocalDate
import java.time.ZoneId
import live.today.app.data.CoverageCell
import live.today.app.data.DayCoverage
import live.today.app.data.FarmCell.FOCUS
import live.today.app.data.FarmCell.NONE
import live.today.app.data.FarmCell.REST
import live.today.app.data.FarmDay
import live.today.app.data.Gap
import live.today.app.data.Shares
import live.today.app.data.TaskRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

/** Which time a gap fill covers: the day's listed gaps, one blank half hour, or the blank run around it. */
class GapsTest {
    private val date = LocalDate.parse("2025-03-12")
    private val later = date.plusDays(1)
    private val write = listOf(TaskRef("w", "Write"))
    private fun ms(min: Int) = date.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli() + min * 60_000L
    private fun gap(a: Int, b: Int, around: List<TaskRef> = emptyList(), phone: Int? = null) =
        Gap("%02d:%02d".format(a / 60, a % 60), "%02d:%02d".format(b / 60, b % 60), ms(a), ms(b), b - a, phoneMinutes = phone, around = around)

    /** 00:00-00:30 blank, 00:30-01:00 focus, the rest blank; the server lists both blank runs. */
    private val kinds = List(48) { if (it == 1) FOCUS else NONE }
    private val day = FarmDay(date, kinds, 1800, 0, emptyList(),
        DayCoverage(Shares(86400, 1800, 0, 84600), 0, 0, kinds.map { CoverageCell(it) }, listOf(gap(0, 30, phone = 12), gap(60, 1440, write))))

    @Test
    fun `a fill covers the listed gaps, one blank half hour with its neighbours' tasks, or nothing on a filled cell`() {
        val listed = day.coverage!!.gaps
        assertEquals(listed, gapsFor(day, null, later, 0))
        assertSame(listed[0], gapsFor(day, 0, later, 0).single())
        assertEquals(listOf(gap(90, 120, write)), gapsFor(day, 3, later, 0))
        assertEquals(emptyList<Gap>(), gapsFor(day, 1, later, 0))
        // the coverage's cells win over the day's own; without coverage the day's cells count, and nothing is listed
        assertEquals(emptyList<Gap>(), gapsFor(day.copy(cells = List(48) { NONE }), 1, later, 0))
        assertEquals(listOf(gap(30, 60)), gapsFor(day.copy(cells = List(48) { NONE }, coverage = null), 1, later, 0))
        assertEquals(emptyList<Gap>(), gapsFor(day.copy(coverage = null), null, later, 0))
    }

    @Test
    fun `the whole blank run around a cell is offered when it is more than that cell, on today up to now`() {
        val single = gapsFor(day, 3, later, 0).single()
        assertSame(day.coverage!!.gaps[1], wholeFor(day, 3, single, later, 0))
        assertNull(wholeFor(day, 0, day.coverage!!.gaps[0], later, 0))
        val restAround = day.copy(coverage = null, cells = List(48) { if (it == 2 || it == 5) REST else NONE })
        assertEquals(gap(90, 150), wholeFor(restAround, 3, single, later, 0))
        // on today a cell ends at the current minute and one not yet begun is no gap
        assertEquals(listOf(gap(90, 100, write)), gapsFor(day, 3, date, 100))
        assertEquals(emptyList<Gap>(), gapsFor(day, 4, date, 100))
        assertEquals(gap(60, 100, write), wholeFor(day, 3, gapsFor(day, 3, date, 100).single(), date, 100))
    }
}
