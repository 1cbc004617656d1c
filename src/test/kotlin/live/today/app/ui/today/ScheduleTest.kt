/*
 * Tests TodayViewModel from Rig.today() in list and grid modes: stepping days, weeks, months and
 * grid windows, keeping chosen views across instances, quick add, completion, moving overdue
 * tasks, and dragging or resizing grid blocks. Tasks are seeded with rig.task, which waits for the
 * stub server. Every check polls ui through assertSoon or eventually, because updates arrive
 * asynchronously. The private extensions read ui: span() takes the list span or else the grid
 * span, and row() and block() wait for a task to appear. Toast undos run after rig.synced(), so
 * the change they reverse has reached the server first.
 */
package live.today.app.ui.today

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import live.today.app.R
import live.today.app.core.TimeGridLayout
import live.today.app.data.Task
import live.today.app.data.TaskStatus
import live.today.app.Screen
import live.today.app.eventually
import live.today.app.ui.theme.TodayTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The schedule's list and time grid: browsing, views, creating, moving and finishing tasks. */
@RunWith(RobolectricTestRunner::class)
class ScheduleTest {
    private val rig = Rig()
    private val today = rig.today
    private fun day(n: Long): LocalDate = today.plusDays(n)

    @After fun close() = rig.close()

    /**
     * The list span wins over gridSpan; the !! fails the test when neither is set.
     */
    private fun TodayViewModel.span() = (ui.value.span ?: ui.value.gridSpan)!!
    /**
     * Titles are compared as sets, so order and duplicates don't matter; with no titles it waits
     * for an empty span.
     */
    private fun TodayViewModel.shows(vararg titles: String) = assertSoon(titles.toSet()) { span().tasks.map { it.title }.toSet() }
    private fun TodayViewModel.list() = ui.value.day.tasks.map { it.title }
    /**
     * Waits until a task with this title is in the open day's list and returns it.
     */
    private fun TodayViewModel.row(title: String): Task = eventually { ui.value.day.tasks.firstOrNull { it.title == title } }
    /**
     * Waits until the grid span holds exactly one task.
     */
    private fun TodayViewModel.block(): Task = eventually { ui.value.gridSpan?.tasks?.singleOrNull() }
    private fun TodayViewModel.told() = toast.value?.let { it.text to it.args }

    @Test
    fun `days, weeks, months and grid windows step as their view, and today is one step back`() {
        // Today is a Wednesday, so these land on today, tomorrow, Sunday, next Monday and in
        // April, giving each view step a task to find.
        rig.task("Wed"); rig.task("Thu", day(1)); rig.task("Sun", day(4)); rig.task("Mon", day(5)); rig.task("April", LocalDate.of(2025, 4, 2))
        val vm = rig.today()
        assertSoon(listOf("Wed")) { vm.list() }
        vm.next()
        assertSoon(day(1) to listOf("Thu")) { vm.ui.value.day.date to vm.list() }
        // offToday turns true once the open day leaves today, and goToday clears it.
        assertTrue(offToday(vm.ui.value))
        vm.goToday()
        assertSoon(today) { vm.ui.value.day.date }
        assertFalse(offToday(vm.ui.value))

        vm.setView(SchedView.WEEK)
        vm.shows("Wed", "Thu", "Sun")
        // The week view runs Monday to Sunday around today, the 10th to the 16th.
        assertEquals((10..16).map { LocalDate.of(2025, 3, it) }, vm.span().dates)
        vm.next()
        vm.shows("Mon")
        vm.setView(SchedView.MONTH)
        vm.shows("Wed", "Thu", "Sun", "Mon")
        vm.next()
        vm.shows("April")
        // Stepping from March's month lands on April, which has 30 days.
        assertEquals(30, vm.span().dates.size)
        // A month steps from its 1st: January 31 goes to February, not to the end of March.
        vm.openDay(LocalDate.of(2025, 1, 31)); vm.setView(SchedView.MONTH); vm.next()
        assertSoon(LocalDate.of(2025, 2, 1) to 28) { vm.span().dates.let { it.first() to it.size } }

        vm.goToday(); vm.setMode(SchedMode.GRID)
        vm.shows("Wed", "Thu")
        // The grid's three-day window starts at today.
        assertEquals(listOf(today, day(1), day(2)), vm.span().dates)
        // The next three days cross into next week: both weeks are read.
        vm.next()
        // The next window is days +3 to +5, Saturday to Monday, holding Sun and Mon.
        vm.shows("Sun", "Mon")
        // Day view shows the window's first day, Saturday, which holds nothing; one step on is
        // Sunday.
        vm.setGridView(GridView.DAY)
        vm.shows()
        vm.next()
        vm.shows("Sun")
        vm.setGridView(GridView.WEEK)
        vm.shows("Wed", "Thu", "Sun")
        vm.next()
        vm.shows("Mon")
        // From the week holding Sunday, one step reaches the week of the 17th to the 23rd.
        assertEquals((17..23).map { LocalDate.of(2025, 3, it) }, vm.span().dates)
        assertTrue(offToday(vm.ui.value))
    }

    @Test
    fun `the chosen views and the done fold are what the next start shows`() {
        val vm = rig.today()
        // Every setting is changed on one instance; a new instance from the same container must
        // read them all back.
        vm.setMode(SchedMode.GRID); vm.setGridView(GridView.DAY); vm.setView(SchedView.MONTH); vm.toggleDone()
        assertSoon(true) { vm.ui.value.doneOpen }
        val next = rig.today()
        assertSoon(listOf<Any>(SchedMode.GRID, GridView.DAY, SchedView.MONTH, true)) { next.ui.value.let { listOf(it.mode, it.gridView, it.view, it.doneOpen) } }
        vm.toggleDone(); vm.setMode(SchedMode.LIST)
        val third = rig.today()
        // Turning the fold off and going back to LIST is likewise what a third instance starts
        // with.
        assertSoon(SchedMode.LIST to false) { third.ui.value.let { it.mode to it.doneOpen } }
    }

    @Test
    fun `quick add puts a task on its day or, adding steps, under its parent, and the grid makes one at the tapped time`() {
        rig.task("First")
        val vm = rig.today()
        vm.row("First")
        // A bare ComponentActivity hosts only QuickAddSheet, wired to vm.add, so the sheet runs
        // without the rest of the app.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().windowFocusChanged(true).get()
        activity.setContent { TodayTheme(dark = false) { QuickAddSheet(today, today, { title, date, parent -> vm.add(title, date, parent) }, {}) } }
        val sheet = Screen(activity)
        // Each entry clears the field once it is made, showing its hint again.
        fun add(hint: String, title: String, next: String = hint) { sheet.type(hint, title); sheet.click("Add"); sheet.waitFor(next) }
        add("What needs doing?", "Buy milk")
        assertSoon(listOf("First", "Buy milk")) { vm.list() }
        // justAdded holds the id of the task the sheet just made.
        assertEquals(vm.row("Buy milk").id, vm.ui.value.justAdded)
        // Tomorrow changes the sheet's date, so Later lands on day(1).
        sheet.click("Tomorrow")
        add("What needs doing?", "Later")
        sheet.click("Steps")
        // In steps mode the first entry becomes the parent, then the hint turns to "Add a step",
        // and each step is listed with its number.
        add("Parent task", "Trip", "Add a step")
        add("Add a step", "Pack", "1. Pack")
        sheet.click("End adding steps")
        sheet.waitFor("Trip · 1 step")
        vm.next()
        // Trip shows on tomorrow too, so the parent took the date chosen before steps mode.
        assertSoon(listOf("Later", "Trip")) { vm.list() }
        assertEquals(listOf("Pack"), vm.row("Trip").steps.map { it.title })

        // A tap 602 dp down the grid's Thursday column opens a slot at 10:00; its title makes a 30-minute block there.
        val slot = mutableStateOf<QuickCreateSlot?>(QuickCreateSlot(day(1), TimeGridLayout.snapMinutes(602f, 15, 0, 1410)))
        // The padded " Gym " is saved as Gym, and quickCreateSlot sets slot to null once the task
        // is made.
        runBlocking { quickCreateSlot(TimeGridLayout.POMO_MIN, slot.value!!, vm::quickCreateAt, " Gym ", slot) }
        assertNull(slot.value)
        // A null time gives a task with no time, duration or pomodoros, as checked below.
        runBlocking { vm.quickCreateAt("Read", day(1), null, 30) }
        rig.synced()
        // The tapped slot gives 10:00 and 30 minutes, counted as 1 pomodoro, with a reminder 15
        // minutes before.
        assertSoon(listOf<Any?>("10:00", 30, 1, true, 15)) { vm.row("Gym").let { listOf(it.time, it.scheduledDurationMinutes, it.pomodoros, it.remind, it.remindBefore) } }
        assertEquals(listOf<Any?>(null, null, null), vm.row("Read").let { listOf(it.time, it.scheduledDurationMinutes, it.pomodoros) })
    }

    @Test
    fun `a task completed shows done, its undo or a tap on the square reopens it`() {
        rig.task("Plan").let { rig.task("Draft", null, it); rig.task("Send", null, it) }
        val vm = rig.today()
        vm.completeTask(vm.row("Plan"))
        // Completing the parent marks both of its steps done.
        assertSoon(listOf(true, true)) { vm.row("Plan").leaves().map { it.isDone } }
        assertSoon(R.string.finished to listOf<Any>("Plan")) { vm.told() }
        rig.synced()
        vm.toast.value!!.undo!!()
        // Undo returns the parent to PENDING and reopens both steps.
        assertSoon(TaskStatus.PENDING to listOf(false, false)) { vm.row("Plan").let { it.status to it.leaves().map { s -> s.isDone } } }
        rig.synced()
        // Completing only the second step leaves the first open.
        vm.completeTask(vm.row("Plan").steps[1])
        assertSoon(listOf(false, true)) { vm.row("Plan").leaves().map { it.isDone } }
        rig.synced()
        // tapSquare on a done step reopens it.
        vm.tapSquare(vm.row("Plan").steps[1])
        assertSoon(listOf(false, false)) { vm.row("Plan").leaves().map { it.isDone } }
    }

    @Test
    fun `every overdue task moves to the end of today's list, and the undo sends each back to its day`() {
        rig.task("Today"); rig.task("Old", day(-2)); rig.task("Older", day(-5))
        val vm = rig.today()
        assertSoon(setOf("Old", "Older")) { vm.ui.value.day.overdue.map { it.title }.toSet() }
        val overdue = vm.ui.value.day.overdue
        vm.moveAllToday(overdue)
        // The moved tasks follow Today in the order of the overdue list.
        assertSoon(listOf("Today") + overdue.map { it.title }) { vm.list() }
        assertEquals(emptyList<Task>(), vm.ui.value.day.overdue)
        assertSoon(R.string.moved_n to listOf<Any>(2)) { vm.told() }
        rig.synced()
        vm.toast.value!!.undo!!()
        // Undo puts each task back on its own earlier day, so both are overdue again.
        assertSoon(overdue.map { it.id to it.day }) { vm.ui.value.day.overdue.map { it.id to it.day } }
    }

    @Test
    fun `a block dragged to another day and time or resized lands there, its undo puts it back, and the tray takes its time`() {
        val vm = rig.today()
        // A 60-minute block counts as 2 pomodoros.
        runBlocking { vm.quickCreateAt("Gym", today, "09:00", 60) }
        vm.setMode(SchedMode.GRID)
        fun block() = vm.block().let { listOf(it.day, it.time, it.scheduledDurationMinutes, it.pomodoros) }
        // Syncs first, then undoes from the toast and expects the block back at today 09:00 for 60
        // minutes.
        fun undone() { rig.synced(); vm.toast.value!!.undo!!(); assertSoon(listOf<Any?>(today, "09:00", 60, 2)) { block() } }
        rig.synced()
        assertSoon(listOf<Any?>(today, "09:00", 60, 2)) { block() }
        vm.scheduleTask(vm.block(), day(1), "14:30")
        assertSoon(listOf<Any?>(day(1), "14:30", 60, 2)) { block() }
        // The toast gives the new day as month/day, 3/13, and the new time.
        assertSoon(R.string.tg_moved_time to listOf<Any>("3/13", "14:30")) { vm.told() }
        undone()
        vm.resizeTask(vm.block(), 800)
        // Asked for 800 minutes, the block ends at 720 minutes, shown as 12h, with 8 pomodoros.
        assertSoon(listOf<Any?>(today, "09:00", 720, 8)) { block() }
        assertSoon(R.string.tg_resized to listOf<Any>("12h")) { vm.told() }
        undone()

        // The toast is cleared first so the null check below proves that moving a block to where
        // it already is raises no toast.
        vm.dismissToast()
        vm.scheduleTask(vm.block(), today, "09:00")
        assertNull(vm.toast.value)
        // A null time keeps the block on day(1) but clears its time, with tg_cleared_time naming
        // the day.
        vm.scheduleTask(vm.block(), day(1), null)
        assertSoon(day(1) to null) { vm.block().let { it.day to it.time } }
        assertSoon(R.string.tg_cleared_time to listOf<Any>("3/13")) { vm.told() }
    }
}
