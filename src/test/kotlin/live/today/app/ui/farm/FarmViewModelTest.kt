/*
 * Drives FarmViewModel over the app's sync repository from StandIn, with one hour of work logged
 * yesterday, and waits on its ui state until the server's figures arrive. Each test moves between
 * days with prev, next and goToday. It then marks gaps by picked task, typed words or rest, and
 * checks the label shown at once, the figures after sync, and the rows written to time_entries. A
 * repository closed before a fill shows the failure path, where the mark is taken back.
 */
package live.today.app.ui.farm

import kotlinx.coroutines.runBlocking
import live.today.app.R
import live.today.app.data.FarmCell
import live.today.app.data.FarmDay
import live.today.app.data.TimeLog
import live.today.app.data.UntimedAs
import live.today.app.eventually
import live.today.app.ui.StandIn
import live.today.app.ui.prompts.PickRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The farm page's model as MainRoute builds it, over the app's sync repository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class FarmViewModelTest {
    private val st = StandIn()
    private val yesterday = st.today.minusDays(1)
    /**
     * Holds the id of the task named Write, which addTask returns and the 09:00-10:00 log uses.
     */
    private val write = runBlocking {
        // untimed time shows as blank cells, not as rest
        st.repo.setUntimedAs(UntimedAs.UNRECORDED)
        st.repo.addTask("Write", yesterday).also { st.repo.logTime(TimeLog(yesterday, "09:00", "10:00", it)) }
    }
    /**
     * The ui flow is handed to st.watch, so the model's state is kept up to date while tests read
     * it.
     */
    private val farm = FarmViewModel(st.repo, st.container.clock).also { st.watch(it.ui) }

    @After fun stop() = st.close()

    /** Yesterday's farm once the server's figures satisfy [check]. */
    private fun yesterday(check: (FarmDay) -> Boolean = { true }): FarmDay {
        // One prev from today reaches yesterday.
        if (farm.ui.value.date != yesterday) farm.prev()
        // eventually keeps trying until the block is non-null, so this waits for yesterday's stat
        // with coverage that also passes check.
        return eventually { farm.ui.value.stat.value?.takeIf { it.date == yesterday && it.coverage != null && check(it) } }
    }

    /**
     * Rows of label, task id and rest flag, oldest first, straight from the local table.
     */
    private fun entries() = st.repo.store.read {
        st.repo.store.db.query("select label, task_id, rest from time_entries order by started_at").map { listOf(it["label"], it["task_id"], it["rest"]) }
    }

    @Test
    fun `a day shows its cells, time and gaps from the server, and steps back and forward no further than today`() {
        eventually { farm.ui.value.stat.value?.date == st.today }
        farm.next()
        // one step back from there is yesterday, so the step forward stayed on today
        val day = yesterday { it.totalSeconds == 3600L }
        // Cells are half hours, so 09:00-10:00 fills cells 18 and 19.
        assertEquals(listOf(18, 19), day.cells.indices.filter { day.cells[it] == FarmCell.FOCUS })
        assertEquals(listOf("Write" to 3600L), day.tasks.map { it.title to it.seconds })
        assertEquals(listOf("00:00-09:00", "10:00-24:00"), day.coverage!!.gaps.map { "${it.start}-${it.end}" })
        farm.prev()
        eventually { farm.ui.value.date == st.today.minusDays(2) }
        // From two days back, three steps forward stop at today, so one prev lands on yesterday.
        repeat(3) { farm.next() }
        farm.prev()
        eventually { farm.ui.value.date == yesterday }
        farm.goToday()
        eventually { farm.ui.value.date == st.today }
    }

    @Test
    fun `a gap takes a picked task, typed words or rest, marked at once and logged as an entry`() {
        val day = yesterday { it.totalSeconds == 3600L }
        // Cells 20, 22 and 24 are the blank half hours starting 10:00, 11:00 and 12:00, each its
        // own single gap.
        val (a, b, c) = listOf(20, 22, 24).map { gapsFor(day, it, st.today, 0).single() }
        farm.openPick(day, a)
        assertEquals(a, farm.picking)
        val row = eventually { farm.pickRows?.singleOrNull() }
        assertEquals(PickRow(write, "Write", null), row)
        farm.pickRow(day, a, row)
        assertNull(farm.picking)
        farm.openPick(day, b)
        // A blank answer leaves the picker open on the same gap.
        farm.pickTask(day, b, "  ")
        assertEquals(b, farm.picking)
        farm.pickTask(day, b, " Reading ")
        farm.fill(day, c, Fill.Rest, "Rest")
        // Labels show before any sync. " Reading " is trimmed.
        assertEquals(listOf("Write", "Reading", "Rest"), listOf(a, b, c).map { farm.label(day, it) })

        st.synced()
        // 3600 logged plus 1800 Write plus 1800 Reading gives 7200. Rest is not counted in the
        // total.
        val after = yesterday { it.totalSeconds == 7200L && it.cells[24] == FarmCell.REST }
        assertEquals(listOf(FarmCell.FOCUS, FarmCell.FOCUS, FarmCell.REST), listOf(20, 22, 24).map { after.cells[it] })
        // Reading has no task, so only Write is listed, with 3600 + 1800 = 5400 seconds.
        assertEquals(listOf("Write" to 5400L), after.tasks.map { it.title to it.seconds })
        // The first row is the log from setup, with no label. Picked and typed fills keep their
        // label, and only Rest has the rest flag.
        assertEquals(
            listOf(listOf("", write, 0L), listOf("Write", write, 0L), listOf("Reading", null, 0L), listOf("Rest", null, 1L)),
            entries(),
        )
    }

    @Test
    fun `a gap right after a timer starts on the next whole minute, so its fill is logged`() {
        // the stand-in's clock at noon, so the ten-minute gap after the timer ends before midnight whenever the test runs
        val started = st.today.atTime(12, 0).atZone(st.repo.zone).toInstant().toEpochMilli()
        // Moves the clock so that now reads noon today.
        st.ahead = started - System.currentTimeMillis()
        runBlocking { st.repo.start(write) }
        // The timer runs for a second and a half, so it stops part way through a minute.
        Thread.sleep(1500)
        runBlocking { st.repo.pause(write) }
        st.synced()
        // Fifteen minutes on, a gap follows the timer.
        st.ahead += 15 * 60_000L
        // Stepping away and back makes the model load today again.
        farm.prev()
        farm.goToday()
        val day = eventually { farm.ui.value.stat.value?.takeIf { it.date == st.today && it.coverage?.gaps?.lastOrNull()?.startMs?.let { s -> s > started } == true } }
        farm.fill(day, day.coverage!!.gaps.last(), Fill.Rest, "Rest")
        // the stand-in took the fill, or turned it down and the predicted entry is gone
        eventually { st.synced(); entries().last() == listOf("Rest", null, 1L) }
    }

    @Test
    fun `filling all leaves marked gaps alone, a mark can be cleared, and a fill that fails takes its mark back`() {
        val day = yesterday { it.coverage!!.gaps.size == 2 }
        val gaps = gapsFor(day, null, st.today, 0)
        farm.fill(day, gaps[0], Fill.Said("Sleep"), "Sleep")
        // fillAll skips the gap already marked Sleep and marks only the other one Rest.
        farm.fillAll(day, gaps, "Rest")
        assertEquals(listOf("Sleep", "Rest"), gaps.map { farm.label(day, it) })
        st.synced()
        val after = yesterday { it.coverage!!.gaps.isEmpty() }
        // Total is 1 h Write plus 9 h Sleep; rest is 10:00-24:00, 14 h.
        assertEquals(listOf(10 * 3600L, 14 * 3600L), listOf(after.totalSeconds, after.restSeconds))

        farm.clearMark(day, gaps[1])
        assertNull(farm.label(day, gaps[1]))
        // With the repository closed, the next fill fails.
        st.repo.close()
        farm.fill(day, gaps[1], Fill.Rest, "Rest")
        eventually { farm.toast.value?.text == R.string.signed_out }
        assertNull(farm.label(day, gaps[1]))
    }
}
