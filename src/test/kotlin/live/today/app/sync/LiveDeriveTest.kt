/*
 * Seeds a replica with one live_state row and reads the Timers the repository derives from it. It
 * then applies local timer actions and waits, through eventually, for the derived timers to
 * reshape. The clock is fixed at noon and serverNow is five seconds ahead, so elapsed and
 * remaining seconds come out exact. shape reduces a Timers to its front id and its background ids
 * in order, and each expectation compares against that.
 */
package live.today.app.sync

import java.time.Instant
import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.core.Clock
import live.today.app.data.LiveMode
import live.today.app.data.LivePhase
import live.today.app.data.Timers
import live.today.app.eventually
import live.today.app.row
import live.today.app.seededRepository
import live.today.app.taskRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The timers the app shows, derived from the server's live state and the local timer taps not yet answered. */
@RunWith(RobolectricTestRunner::class)
class LiveDeriveTest {
    private val server = LocalServer()
    private val now = Instant.parse("2025-03-12T12:00:00Z").toEpochMilli()

    @After fun stop() = server.close()

    /** Server state: a pomodoro on "a" in front (it replaced the paused "c"), a stopwatch on "b" behind, a next step "s2". */
    private fun repo() = seededRepository(
        server,
        taskRow("a", "title" to "Write"), taskRow("b"), taskRow("c"), taskRow("r"),
        taskRow("s1", "parent_id" to "r", "rank" to "0001"), taskRow("s2", "title" to "Step two", "parent_id" to "r", "rank" to "0002"),
        row("focus_sessions", "id" to "ses", "task_id" to "a", "mode" to "pomodoro", "phase" to "work",
            "work_seconds" to 1500, "break_seconds" to 300, "planned_pomodoros" to 4),
        row("live_state", "owner_id" to "me", "data" to obj(
            "running" to obj("taskId" to "a", "mode" to "pomodoro", "sessionId" to "ses", "phase" to "work", "phaseIndex" to 2,
                "phaseEndsAt" to "2025-03-12T12:10:00Z", "undo" to obj("taskId" to "c", "how" to "paused")),
            "background" to listOf(obj("taskId" to "b", "mode" to "stopwatch", "since" to "2025-03-12T11:00:00Z", "baseSeconds" to 60)),
            "paused" to listOf(obj("taskId" to "c", "seconds" to 120)),
            "next" to obj("leafId" to "s2", "rootId" to "r", "stepNo" to 2, "stepCount" to 2),
        )),
        clock = Clock.fixed(now), serverNow = now + 5_000,
    )

    /**
     * The front becomes a list of zero or one id, paired with the background ids in their order.
     */
    private fun shape(t: Timers) = listOfNotNull(t.front?.taskId) to t.background.map { it.taskId }

    @Test
    fun `the server's live state shows a pomodoro counting down on the server's clock, the others behind and the next step`() = runBlocking {
        val repo = repo()
        val t = eventually { repo.timers.value.takeIf { it.front != null } }
        val a = t.front!!
        assertEquals(listOf(LiveMode.POMODORO, LivePhase.WORK, 2, 4, 300), listOf(a.mode, a.phase, a.pomoIndex, a.pomoPlan, a.breakSeconds))
        assertEquals("Write", a.title)
        // phaseEndsAt is 12:10 on the server's clock. The server runs five seconds ahead, so at
        // local noon 600 - 5 = 595 seconds remain.
        assertEquals(595, a.secondsAt(now))
        // Stopwatch since 11:00 with 60 base seconds: 60 + 3600 elapsed + 5 for the server's lead.
        assertEquals(60 + 3605, t.background.single().secondsAt(now))
        assertEquals(listOf("s2", "Step two", "r"), listOf(t.next?.leafId, t.next?.title, t.next?.rootId))
        // repo.live holds the same value as the front timer.
        assertEquals(a, repo.live.value)
        repo.close()
    }

    @Test
    fun `a timer tap reshapes the timers before the server answers`() = runBlocking {
        val repo = repo()
        eventually { repo.timers.value.front }
        fun expect(front: String, vararg behind: String) = eventually { shape(repo.timers.value) == (listOf(front) to behind.toList()) }

        // Pausing the front pomodoro brings b, the background stopwatch, to the front, and marks
        // it auto.
        repo.pause("a")
        expect("b")
        assertEquals(true, repo.timers.value.front!!.auto)
        repo.bringToFront("b")
        expect("b", "a")
        // Starting c puts it in front as a pomodoro at index 1, with b behind and a no longer
        // listed. A parallel start of c then brings a back, behind c and ahead of b.
        repo.start("c")
        expect("c", "b")
        assertEquals(LiveMode.POMODORO to 1, repo.timers.value.front!!.let { it.mode to it.pomoIndex })
        repo.start("c", parallel = true)
        expect("c", "a", "b")
        repo.cancelStart("a")
        expect("c", "b")
        // After cancelStart("a"), c is running with 120 seconds, the count the live state held for
        // it while paused.
        assertEquals(false, repo.timers.value.front!!.paused)
        assertEquals(120, repo.timers.value.front!!.secondsAt(now))
        repo.close()
    }

    @Test
    fun `a break turns the pomodoro to its session's break, and a rest cancelled gives back what it interrupted`() = runBlocking {
        val repo = repo()
        val a = eventually { repo.timers.value.front }
        repo.takeBreak(a)
        val onBreak = eventually { repo.timers.value.front?.takeIf { it.phase == LivePhase.BREAK } }
        // The break length, 300 seconds, comes from the session's break_seconds.
        assertEquals(300, onBreak.secondsAt(now))
        // Finishing the break leaves b in front and nothing behind.
        repo.finishLive(onBreak)
        eventually { shape(repo.timers.value) == (listOf("b") to emptyList<String>()) }

        // A 600-second rest takes the front while b stays behind. Cancelling it gives back a in
        // front with b behind.
        repo.startRest(600)
        val rest = eventually { repo.timers.value.front?.takeIf { it.isRestTimer } }
        assertEquals(600, rest.restTarget)
        assertEquals(listOf("b"), repo.timers.value.background.map { it.taskId })
        repo.cancelRest()
        eventually { shape(repo.timers.value) == (listOf("a") to listOf("b")) }
        repo.close()
    }
}
