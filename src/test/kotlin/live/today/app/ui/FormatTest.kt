/*
 * Checks the texts ui/Format.kt builds from app resources: clocks and durations, timer lines for
 * pomodoro, rest, break, pause and step, idle-since times, repeat days, category names, and lists
 * folded to a budget. Timer cases start from one Live built by live() and vary it with copy.
 */
package live.today.app.ui

import java.time.Instant
import java.time.ZoneOffset
import live.today.app.app
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.LivePhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The texts ui/Format.kt makes for the timer, durations, dates and folded lists. */
@RunWith(RobolectricTestRunner::class)
class FormatTest {
    private val res = app().resources

    /**
     * A timer on task t titled Write, anchored at 0, on its first pomodoro.
     */
    private fun live(mode: LiveMode, base: Int = 0, phaseSeconds: Int = 0) =
        Live("t", "Write", emptyList(), false, mode, pomoIndex = 1, phaseSeconds = phaseSeconds, baseSeconds = base, anchorAt = 0L)

    private fun sec(s: Int) = s * 1000L

    @Test
    fun `clock and duration texts`() {
        // Negative seconds clamp to 0:00, and hours show only past 3600 s.
        assertEquals(listOf("0:00", "2:05", "1:02:05"), listOf(-5, 125, 3725).map(::mmss))
        // 59999 ms is just under a minute and reads 0 min; 3720000 ms is 62 min.
        assertEquals(listOf("0 min", "1 h 2 min"), listOf(59_999L, 3_720_000L).map { durationText(res, it) })
        // 1 to 29 s read as under a minute, while 30 s already counts as 1 min. 3599 s shows 1 h 0
        // min.
        assertEquals(listOf("0 min", "< 1 min", "< 1 min", "1 min", "1 h 0 min"), listOf(0L, 1L, 29L, 30L, 3599L).map { secondsText(res, it) })
        val now = Instant.parse("2025-03-12T15:00:00Z").toEpochMilli()
        assertEquals(
            listOf("Never", "Just now", "5 min ago", "2 h ago"),
            listOf(null, now - sec(30), now - sec(300), now - sec(7200)).map { seenText(res, it, now) },
        )
    }

    @Test
    fun `timer lines show the target, the overrun, the pomodoro count and the phase`() {
        // A 1500 s pomodoro block in a plan of four.
        val pomo = live(LiveMode.POMODORO, 1500, 1500).copy(pomoPlan = 4)
        assertEquals("of 25 min", targetText(res, pomo, sec(60)))
        assertEquals("of 25 min", sideText(res, pomo, sec(60)))
        assertEquals("Pomodoro 1 of 4 · of 25 min", phaseLabel(res, pomo, sec(60)))
        // A full block done: the count takes over from the target.
        assertNull(targetText(res, pomo, sec(1600)))
        // At 1600 s the first block is past, so the count reads 2. With a plan of 1 the total
        // rises to meet the count, and with no plan none is shown.
        assertEquals("Pomodoro 2 of 4", sideText(res, pomo, sec(1600)))
        assertEquals("Pomodoro 2 of 2", sideText(res, pomo.copy(pomoPlan = 1), sec(1600)))
        assertEquals("Pomodoro 2", sideText(res, pomo.copy(pomoPlan = null), sec(1600)))
        // notStarted shows Not started in place of the paused state.
        assertEquals("Pomodoro 1 of 4 · Not started · of 25 min", phaseLabel(res, pomo.copy(notStarted = true, paused = true), 0L))

        val rest = live(LiveMode.STOPWATCH).copy(restTarget = 300)
        // A 300 s rest target: 120 s is still under it, and 330 s and 450 s read as overrun.
        assertEquals(listOf("of 5 min", "1 min over", "2 min over"), listOf(120, 330, 450).map { targetText(res, rest, sec(it)) })
        assertEquals(listOf("Rest 5 min", "1 min over"), listOf(120, 330).map { phaseLabel(res, rest, sec(it)) })
        assertEquals("Rest", liveTitle(res, rest))

        val pause = live(LiveMode.POMODORO, 300, 300).copy(phase = LivePhase.BREAK)
        assertEquals("Break · of 5 min", phaseLabel(res, pause, sec(60)))
        assertEquals("Break", liveTitle(res, pause))
        assertEquals("Paused · Timing", phaseLabel(res, live(LiveMode.STOPWATCH).copy(paused = true), sec(60)))
        val step = live(LiveMode.STEP).copy(crumb = listOf("Trip", "Pack"), stepIndex = 2, stepTotal = 5)
        assertEquals("Trip › Pack · Step 2 of 5", phaseLabel(res, step, sec(60)))
        assertEquals("Write", liveTitle(res, step))
        // clockText shows elapsed time as m:ss.
        assertEquals("1:00", clockText(step, sec(60)))
    }

    @Test
    fun `idle since, repeat days and categories read as words`() {
        val now = Instant.parse("2025-03-12T15:00:00Z").toEpochMilli()
        // Times are read in UTC so the cases do not depend on the machine's zone.
        fun since(at: String) = idleSinceText(res, Instant.parse(at).toEpochMilli(), now, ZoneOffset.UTC)
        // Same day shows the time only; the day before says yesterday; an earlier day this year
        // shows month and day; another year adds the year.
        assertEquals(
            listOf("since 09:05", "since yesterday 22:10", "since Mar 1 08:00", "since Dec 30, 2024 08:00"),
            listOf("2025-03-12T09:05:00Z", "2025-03-11T22:10:00Z", "2025-03-01T08:00:00Z", "2024-12-30T08:00:00Z").map(::since),
        )
        // The days are given unsorted and read back in order, so 0, 2 and 4 are Mon, Wed and Fri.
        assertEquals(
            listOf("Does not repeat", "Every day", "Every Mon Wed Fri"),
            listOf(emptyList(), (0..6).toList(), listOf(4, 0, 2)).map { repeatLabel(res, it) },
        )
        // Known stored names map to localized labels; others pass through as they are.
        assertEquals(listOf("Work", "Uncategorized", "Chess"), listOf("工作", "未分类", "Chess").map { categoryName(res, it) })
    }

    @Test
    fun `a long list shows one row less than its budget and folds the rest`() {
        // Five items over a budget of three show two rows and fold three. Three fit as they are,
        // and open shows everything.
        assertEquals(Capped(listOf(1, 2), listOf(3, 4, 5)), capped(listOf(1, 2, 3, 4, 5)))
        assertEquals(Capped(listOf(1, 2, 3), emptyList<Int>()), capped(listOf(1, 2, 3)))
        assertEquals(Capped(listOf(1, 2, 3, 4, 5), emptyList<Int>()), capped(listOf(1, 2, 3, 4, 5), open = true))
    }
}
