/*
 * Tests the schedule's timers through TodayViewModel: starting one, starting one alongside,
 * switching, bringing one to the front, pausing, undoing, and finishing pomodoros, steps and
 * rests. vm is built on first use, which in each test comes after its tasks are seeded with
 * rig.task. Each step calls a vm method and then checks through running(). running() waits for the
 * front card's title and paused flag and the titles behind it, syncs with the stub server, and
 * checks again so the state holds after the server's reply. Messages are checked as toast text ids
 * with their args.
 */
package live.today.app.ui.today

import live.today.app.R
import live.today.app.data.LivePhase
import live.today.app.data.Primary
import live.today.app.data.Task
import live.today.app.data.TaskStatus
import live.today.app.data.primaryOf
import live.today.app.eventually
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The timers on the schedule: starting, switching, pausing, undoing and finishing them. */
@RunWith(RobolectricTestRunner::class)
class TimersTest {
    private val rig = Rig()
    private val vm by lazy { rig.today() }

    @After fun close() = rig.close()

    /**
     * Searches the task, then its steps depth-first, so row() also finds a step such as Pack under
     * Plan.
     */
    private fun Task.named(title: String): Task? = if (this.title == title) this else steps.firstNotNullOfOrNull { it.named(title) }
    private fun row(title: String): Task = eventually { vm.ui.value.day.tasks.firstNotNullOfOrNull { it.named(title) } }
    /**
     * The !! fails the test when no timer card is shown.
     */
    private fun live() = vm.ui.value.live!!
    /** The running card's title (with whether it is paused) and the titles behind it, once the stand-in agrees. */
    private fun running(front: String?, vararg behind: String, paused: Boolean = false) {
        val shown = { vm.ui.value.let { listOf(it.live?.title, it.live?.paused, it.background.map { l -> l.title }) } }
        // The paused flag is only expected when a card is shown; with no front it must be null.
        val want = listOf(front, front?.let { paused }, behind.toList())
        assertSoon(want, shown)
        // The second check after the sync catches a server reply that changes what was first
        // shown.
        rig.synced()
        assertSoon(want, shown)
    }
    private fun told() = vm.toast.value?.let { it.text to it.args }

    @Test
    fun `a start, a start alongside, a switch and a timer brought to the front show in the card and the rows behind`() {
        rig.task("A"); rig.task("B"); rig.task("C")
        // With nothing running, tapping a task's square starts its timer.
        vm.tapSquare(row("A"))
        running("A")
        assertSoon(R.string.started to listOf("A")) { told() }
        vm.longStart(row("B"))
        // With A running, a long press on B asks how to start B, naming B and the running A.
        assertEquals(TodayViewModel.StartChoice(row("B").id, "B", "A"), vm.startMenu.value)
        // parallel = true keeps A running behind B.
        vm.chooseStart(vm.startMenu.value!!, parallel = true)
        assertNull(vm.startMenu.value)
        running("B", "A")
        assertSoon(R.string.started_alongside to listOf("B")) { told() }
        vm.front(vm.ui.value.background.single())
        running("A", "B")
        // Pausing a timer behind the card takes it off, with paused_to_list naming it.
        vm.pause(vm.ui.value.background.single())
        running("A")
        assertSoon(R.string.paused_to_list to listOf("B")) { told() }
        vm.longStart(row("B"))
        vm.chooseStart(vm.startMenu.value!!, parallel = true)
        running("B", "A")
        vm.longStart(row("C"))
        // parallel = false replaces the front timer B with C; A stays behind.
        vm.chooseStart(vm.startMenu.value!!, parallel = false)
        running("C", "A")
        assertSoon(R.string.started to listOf("C")) { told() }
        vm.pause(live())
        running("A")
        // Pausing the front C brings A up, and paused_up names both.
        assertSoon(R.string.paused_up to listOf("C", "A")) { told() }
    }

    @Test
    fun `a parked step resumes, a lone pause freezes the card under the idle line and resume runs it on`() {
        rig.task("Plan").let { rig.task("Pack", null, it); rig.task("Go", null, it) }
        rig.task("Call")
        // Tapping a parent starts its first open step, Pack.
        vm.tapSquare(row("Plan"))
        running("Pack")
        vm.longStart(row("Call"))
        vm.chooseStart(vm.startMenu.value!!, parallel = false)
        running("Call")
        // parkedOf lists the day's tasks with a timer left aside, apart from the live one, which
        // here is Pack.
        val parked = parkedOf(vm.ui.value.day.tasks, setOf(live().taskId))
        assertEquals(listOf("Pack"), parked.map { it.title })
        vm.resumeParked(parked.single())
        running("Pack")
        // A minute passes so the pause time differs from the start; idleSince must equal that
        // pause instant.
        rig.time.addAndGet(60_000)
        val pausedAt = rig.time.get()
        vm.pause(live())
        running("Pack", paused = true)
        assertSoon(pausedAt) { vm.ui.value.idleSince }
        // A lone paused card counts as idle.
        assertTrue(showsIdle(vm.ui.value))
        rig.time.addAndGet(60_000)
        vm.resume(live())
        running("Pack")
        assertSoon(null) { vm.ui.value.idleSince }
    }

    @Test
    fun `a fresh start is undone at once, an older one after a question`() {
        rig.task("A"); rig.task("B")
        vm.tapSquare(row("A"))
        running("A")
        // Right after a start, the toast's undo stops it at once.
        vm.toast.value!!.undo!!()
        running(null)
        vm.tapSquare(row("A"))
        running("A")
        vm.undo(live())
        running(null)
        vm.tapSquare(row("B"))
        running("B")
        // Just over 6 minutes in, undo asks first, reporting 6 whole minutes.
        rig.time.addAndGet(6 * 60_000L + 1)
        vm.undo(live())
        assertEquals(6, vm.undoAsk.value!!.minutes)
        // keepUndo drops the question and leaves B running.
        vm.keepUndo()
        assertNull(vm.undoAsk.value)
        running("B")
        vm.undo(live())
        vm.confirmUndo()
        running(null)
    }

    @Test
    fun `done completes a pomodoro's task and offers a rest, a step finishes into a hint at the next one`() {
        rig.task("Write"); rig.task("Read"); rig.task("Plan").let { rig.task("Pack", null, it); rig.task("Go", null, it) }
        vm.tapSquare(row("Write"))
        running("Write")
        vm.longStart(row("Read"))
        vm.chooseStart(vm.startMenu.value!!, parallel = true)
        running("Read", "Write")
        // Read's session id arrives with the server's reply; with it, the card's primary action is
        // DONE.
        assertSoon(true) { vm.ui.value.live?.sessionId != null }
        assertEquals(Primary.DONE, primaryOf(live()))
        vm.finish(live())
        running("Write")
        // Finishing the front Read brings Write up, with finished_up naming both, and offers a 300
        // rest.
        assertSoon(R.string.finished_up to listOf("Read", "Write")) { told() }
        assertEquals(300, vm.restOffer.value)
        vm.dismissRestOffer()
        assertNull(vm.restOffer.value)
        vm.finish(live())
        running(null)
        // With nothing behind it, finishing Write completes the task.
        assertEquals(TaskStatus.DONE, row("Write").status)
        assertSoon(R.string.finished to listOf("Write")) { told() }
        vm.toast.value!!.undo!!()
        assertSoon(TaskStatus.PENDING) { row("Write").status }

        vm.tapSquare(row("Plan"))
        running("Pack")
        // On a step that is not the last, the primary action is FINISH_STEP; finishing it leaves
        // nothing running and hints Go as next.
        assertEquals(Primary.FINISH_STEP, primaryOf(live()))
        vm.finish(live())
        running(null)
        assertSoon("Go") { vm.ui.value.next?.title }
        vm.startNext(vm.ui.value.next!!)
        running("Go")
        // The last step gets FINISH_LAST_STEP; finishing it completes Plan, with no next hint and
        // no rest offer.
        assertEquals(Primary.FINISH_LAST_STEP, primaryOf(live()))
        vm.finish(live())
        running(null)
        assertSoon(listOf(true, true)) { row("Plan").leaves().map { it.isDone } }
        assertNull(vm.ui.value.next)
        assertNull(vm.restOffer.value)
    }

    @Test
    fun `a pomodoro's break ends into the next one, an accepted rest runs until undone, a step's break is a rest to end`() {
        rig.task("Write"); rig.task("Plan").let { rig.task("Pack", null, it) }
        vm.tapSquare(row("Write"))
        running("Write")
        // A pomodoro's break names its session, which the server's reply brings.
        assertSoon(true) { vm.ui.value.live?.sessionId != null }
        vm.takeBreak(live())
        assertSoon(LivePhase.BREAK) { vm.ui.value.live?.phase }
        rig.synced()
        // Once synced, a break's primary action is END_BREAK.
        assertEquals(Primary.END_BREAK, primaryOf(live()))
        vm.finish(live())
        // The break over, the card holds the next pomodoro, not yet started.
        running("Write", paused = true)
        assertEquals(LivePhase.WORK to true, live().let { it.phase to it.notStarted })
        vm.resume(live())
        running("Write")
        assertSoon(false) { live().notStarted }
        vm.finish(live())
        running(null)
        // Finishing a pomodoro with nothing behind it offers a 300 rest.
        assertEquals(300, vm.restOffer.value)
        vm.acceptRestOffer()
        // Accepting starts a rest timer whose target is that 300.
        assertSoon(300) { vm.ui.value.live?.restTarget }
        assertSoon(R.string.rest_started) { vm.toast.value?.text }
        assertNull(vm.restOffer.value)
        rig.synced()
        // The rest's undo, after a sync, leaves nothing running.
        vm.toast.value!!.undo!!()
        running(null)

        vm.tapSquare(row("Pack"))
        running("Pack")
        vm.takeBreak(live())
        // A break taken on a step runs as a rest timer, whose primary action is END_REST.
        assertSoon(true) { vm.ui.value.live?.isRestTimer }
        rig.synced()
        assertEquals(Primary.END_REST, primaryOf(live()))
        vm.finish(live())
        // The rest over, the card holds the step it replaced, paused.
        running("Pack", paused = true)
    }
}
