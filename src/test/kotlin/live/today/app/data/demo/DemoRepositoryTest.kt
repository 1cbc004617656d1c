/*
 * Drives DemoRepository with a clock the tests move by hand, then reads its flows and live-timer
 * state after each call: day views and completion, plans whose steps run one at a time, parallel
 * and paused timers, rests, and deleting, restoring and repeating tasks. Each test starts from the
 * sample data the repository seeds itself, so counts are read before a change and compared
 * afterwards rather than assumed.
 */
package live.today.app.data.demo

import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.core.Clock
import live.today.app.data.LiveMode
import live.today.app.data.Primary
import live.today.app.data.TaskStatus
import live.today.app.data.primaryOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The demo session: an in-memory repository seeded with sample data (no Android parts). */
class DemoRepositoryTest {
    /**
     * Time moves only through addAndGet in the tests, so every booked second equals the
     * milliseconds added, divided by 1000.
     */
    private val time = AtomicLong(Instant.parse("2025-03-12T12:00:00Z").toEpochMilli())
    private val demo = DemoRepository(Clock { time.get() })
    private val today = demo.today

    /**
     * first() takes the flow's current value; the !! fails the test if the task is missing.
     */
    private suspend fun status(id: String) = demo.task(id).first()!!.status

    @Test
    fun `a task added to today shows on its day and is done once completed`() = runBlocking {
        // Read beforehand so the seeded undated tasks don't fix the expected count.
        val undated = demo.day(today).first().undatedCount
        val id = demo.addTask("Call mom", today)
        assertEquals(TaskStatus.PENDING, demo.day(today).first().tasks.single { it.id == id }.status)
        demo.complete(id)
        assertEquals(TaskStatus.DONE, demo.day(today).first().tasks.single { it.id == id }.status)
        demo.addTask("Someday", null)
        assertEquals(undated + 1, demo.day(today).first().undatedCount)
    }

    @Test
    fun `a plan runs step by step, books the time of each and rolls its status up`() = runBlocking {
        // The sample data starts with a live timer on t-report.
        assertEquals("t-report", demo.live.value?.taskId)
        val p = demo.addTask("Trip", today)
        val pack = demo.addTask("Pack", null, p)
        val go = demo.addTask("Go", null, p)
        // Starting the plan puts its first step live as step 1 of 2, with a next step and the plan
        // as root; the t-report timer is not kept in the background.
        demo.start(p)
        val first = demo.live.value!!
        assertEquals(listOf<Any?>(pack, LiveMode.STEP, 1, 2, true, p), listOf(first.taskId, first.mode, first.stepIndex, first.stepTotal, first.hasNext, first.rootId))
        assertTrue(demo.timers.value.background.isEmpty())

        // 90,000 ms later, completing the step books 90 seconds, ends the live timer and leaves
        // the plan in progress.
        time.addAndGet(90_000)
        demo.complete(pack)
        assertEquals(90L, demo.task(pack).first()!!.seconds)
        assertEquals(TaskStatus.IN_PROGRESS, status(p))
        assertNull(demo.live.value)

        // Starting the plan again goes to its remaining step, the last one, so the primary action
        // is FINISH_LAST_STEP; finishing it marks the plan done, and reopening that step sets the
        // plan back to in progress.
        demo.start(p)
        val last = demo.live.value!!
        assertEquals(go to Primary.FINISH_LAST_STEP, last.taskId to primaryOf(last))
        demo.finishLive(last)
        assertEquals(TaskStatus.DONE, status(p))
        demo.reopen(go)
        assertEquals(TaskStatus.IN_PROGRESS, status(p))
    }

    @Test
    fun `pausing freezes a lone timer and hands the front to the one behind`() = runBlocking {
        val a = demo.addTask("A", today)
        val b = demo.addTask("B", today)
        demo.start(a)
        // parallel = true keeps a running behind b instead of replacing it.
        demo.start(b, parallel = true)
        assertEquals(b to listOf(a), demo.timers.value.let { it.front?.taskId to it.background.map { l -> l.taskId } })
        time.addAndGet(30_000)
        // Pausing b after 30 s books its 30 seconds and moves a to the front; a has then run 40 s
        // in all when it is paused too.
        demo.pause(b)
        assertEquals(a, demo.live.value?.taskId)
        assertEquals(30L, demo.task(b).first()!!.seconds)
        time.addAndGet(10_000)
        demo.pause(a)
        val frozen = demo.live.value!!
        assertTrue(frozen.paused)
        // A paused lone timer stays live but frozen: a minute later it still reads 40.
        assertEquals(40, frozen.secondsAt(time.get() + 60_000))
    }

    @Test
    fun `a rest outlives a deleted task, and cancelled it resumes the timer it interrupted with its time`() = runBlocking {
        val a = demo.addTask("A", today)
        demo.start(a)
        time.addAndGet(120_000)
        // A 300-second rest starts after a has run 120 s; deleting another task while it runs
        // leaves the rest live.
        demo.startRest(300)
        demo.delete(demo.addTask("B", today))
        assertTrue(demo.live.value!!.isRestTimer)
        time.addAndGet(60_000)
        // Cancelling after 60 s of rest returns to a with its 120 s; the rest's minute is not
        // added.
        demo.cancelRest()
        assertEquals(a to 120, demo.live.value?.let { it.taskId to it.secondsAt(time.get()) })
    }

    @Test
    fun `a deleted task comes back in its place, and a stopped repeat comes back with its runs`() = runBlocking {
        val x = demo.addTask("X", today)
        // Task order is captured so restore can be shown to put x back in its place.
        val before = demo.items().first().tasks.map { it.id }
        demo.delete(x)
        assertTrue(x !in demo.items().first().tasks.map { it.id })
        demo.restore(x)
        assertEquals(before, demo.items().first().tasks.map { it.id })

        // Days given as [2, 0] come back sorted as [0, 2], and the task's seriesId becomes the new
        // rule's id.
        demo.setRepeat(x, listOf(2, 0))
        val rule = demo.repeats().first().rules.first()
        assertEquals("X" to listOf(0, 2), rule.title to rule.days)
        assertEquals(rule.id, demo.task(x).first()!!.seriesId)
        // Stopping the repeat drops the rule and empties the task's repeat days; restoring it
        // brings both back.
        demo.stopRepeat(rule.id)
        assertTrue(rule.id !in demo.repeats().first().rules.map { it.id })
        assertEquals(emptyList<Int>(), demo.task(x).first()!!.repeat)
        demo.restoreRepeat(rule.id)
        assertEquals(rule.id, demo.repeats().first().rules.first().id)
        assertEquals(listOf(0, 2), demo.task(x).first()!!.repeat)
    }
}
