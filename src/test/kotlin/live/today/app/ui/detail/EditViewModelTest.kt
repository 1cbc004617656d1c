/*
 * Drives EditViewModel over a SyncRepository connected to an in-process StubServer and a freshly
 * created space, checking each edit by waiting until the server has acknowledged a given mutation
 * number and then reading the task back. Every write the repository sends takes the next mutation
 * id. So acked(n) both waits for sync and asserts how many writes an action produced, while sent()
 * shows that a no-op edit sent nothing. task adds a task as mutation 1, opens it and keeps
 * vm.detail collected; sheet renders DetailSheet with the model's methods as callbacks for tests
 * that go through the UI. Each test closes the repository and then stops the server.
 */
package live.today.app.ui.detail

import android.os.Looper
import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.today.app.R
import live.today.app.Screen
import live.today.app.app
import live.today.app.core.Clock
import live.today.app.data.DeviceLabel
import live.today.app.data.FocusSettings
import live.today.app.data.Task
import live.today.app.data.remote.RestIdentity
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.sync.SyncRepository
import live.today.app.ui.repeats.RepeatsViewModel
import live.today.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The detail sheet's edits, through EditViewModel as MainRoute builds it, over a SyncRepository against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class EditViewModelTest {
    /**
     * The server is given the directory that holds the JVM's configured trust store file.
     */
    private val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile).start()
    /**
     * The token comes from a new space created on the server, so every test starts with empty
     * data; server-sent events are turned off.
     */
    private val repo = SyncRepository(
        stub.url, runBlocking { RestIdentity().createSpace(stub.url, DeviceLabel("t", "Android")).token }, newStore(), sseEnabled = false,
    )
    private val vm = EditViewModel(repo)
    /**
     * today is taken in the repository's zone, the zone day-based edits are checked in.
     */
    private val today = Clock.system.today(repo.zone)

    @After fun stop() { repo.close(); stub.stop() }

    /** The task as the repository reads it once the stand-in has acknowledged mutation [n] and every one before. */
    private fun acked(n: Long, id: String): Task? {
        // Needs the last acknowledged id to equal n exactly and nothing pending or shadowed. An
        // action that sent more or fewer writes than expected never meets the condition.
        eventually { repo.store.meta().lastMutationId == n && repo.store.read { repo.store.pendingCount() + repo.store.shadowCount() } == 0 }
        // The first value of the task's flow; null once the task is deleted.
        return runBlocking { repo.task(id).first() }
    }

    /**
     * The id of the last mutation handed out; it stays put when an edit is skipped.
     */
    private fun sent() = repo.store.meta().nextMutationId - 1

    /** A new task (mutation 1), opened in the sheet. */
    private fun task(title: String = "Buy milk", day: LocalDate? = null): Task {
        val id = runBlocking { repo.addTask(title, day) }
        vm.open(id)
        // The detail flow is kept collected, as the screen would keep it, so its value stays
        // current; it runs in the model's scope.
        vm.viewModelScope.launch { vm.detail.collect() }
        return acked(1, id)!!
    }

    @Test
    fun `a rename saves the trimmed title, and an empty one is not saved`() {
        val t = task()
        // The title is trimmed before saving; a blank title, and then a title equal to the current
        // one, send nothing, so the count stays at 2.
        vm.rename(t, "  Buy oat milk ")
        val renamed = acked(2, t.id)!!
        assertEquals("Buy oat milk", renamed.title)
        vm.rename(renamed, "   ")
        vm.rename(renamed, "Buy oat milk")
        assertEquals(2L, sent())
    }

    @Test
    fun `the date moves to today, tomorrow or a picked day with an undo, and to none without one`() {
        var t = task()
        vm.setDay(t, today)
        t = acked(2, t.id)!!
        assertEquals(today, t.day)
        vm.setDay(t, today.plusDays(1))
        // Moving to another day leaves a toast holding the moved string, the new day and an undo.
        val toast = vm.toast.value!!
        assertEquals(R.string.moved to listOf(today.plusDays(1)), toast.text to toast.args)
        assertEquals(today.plusDays(1), acked(3, t.id)!!.day)
        // The undo is a write of its own (mutation 4), moving the day back to today.
        toast.undo!!()
        t = acked(4, t.id)!!
        assertEquals(today, t.day)
        vm.setDay(t, LocalDate.of(2031, 5, 17))
        t = acked(5, t.id)!!
        assertEquals(LocalDate.of(2031, 5, 17), t.day)
        // With the toast dismissed, clearing the day must leave no new toast.
        vm.dismissToast()
        vm.setDay(t, null)
        assertNull(acked(6, t.id)!!.day)
        assertNull(vm.toast.value)
    }

    @Test
    fun `a first time turns a 15-minute reminder on, a lead time or a moment replaces it, and clearing the time turns it off`() {
        var t = task(day = today)
        vm.setTime(t, "09:30")
        t = acked(2, t.id)!!
        // A first time turns the reminder on with a 15-minute lead.
        assertEquals(Triple("09:30", true, 15), Triple(t.time, t.remind, t.remindBefore))
        vm.setRemind(t, 60)
        t = acked(3, t.id)!!
        assertEquals(true to 60, t.remind to t.remindBefore)
        val at = Instant.parse("2031-05-17T07:05:00Z").toEpochMilli()
        vm.setRemindAt(t, at)
        t = acked(4, t.id)!!
        // A moment replaces the lead-time reminder, so remind turns off.
        assertEquals(at to false, t.remindAt to t.remind)
        vm.setTime(t, "10:00")
        t = acked(5, t.id)!!
        // Changing the time keeps the moment.
        assertEquals("10:00" to at, t.time to t.remindAt)
        vm.setRemindAt(t, null)
        t = acked(6, t.id)!!
        assertEquals(null to false, t.remindAt to t.remind)
        vm.setRemind(t, 5)
        // Setting a lead of 5 is mutation 7; clearing the time is mutation 8 and turns off the
        // reminder, with the lead back to 0.
        vm.setTime(acked(7, t.id)!!, null)
        t = acked(8, t.id)!!
        assertEquals(Triple(null, false, 0), Triple(t.time, t.remind, t.remindBefore))
    }

    @Test
    fun `a repeat rule's time, lead time and clock-time reminder`() {
        val ruleId = runBlocking { repo.addRepeat("Stretch", today) }
        // Adding a repeat is expected to account for mutations 1 and 2.
        var rule = acked(2, ruleId)!!
        assertTrue(rule.isRule)
        vm.setTime(rule, "07:00")
        rule = acked(3, ruleId)!!
        assertEquals(Triple("07:00", true, 15), Triple(rule.time, rule.remind, rule.remindBefore))
        vm.setRuleRemind(rule, 30)
        rule = acked(4, ruleId)!!
        assertEquals(true to 30, rule.remind to rule.remindBefore)
        vm.setRuleRemindAt(rule, -240)
        rule = acked(5, ruleId)!!
        // The clock-time reminder is kept as a minute offset, here -240, and turns the lead-time
        // reminder off.
        assertEquals(-240 to false, rule.remindOffsetMin to rule.remind)
        vm.setRuleRemindAt(rule, -240)
        // The same offset again sends nothing.
        assertEquals(5L, sent())
        vm.setRuleRemind(rule, null)
        rule = acked(6, ruleId)!!
        assertEquals(null to false, rule.remindOffsetMin to rule.remind)
    }

    @Test
    fun `the note, the category, the pomodoro plan and the duration`() {
        var t = task()
        vm.setNote(t, "Whole milk\n2 l <fresh> & cold")
        t = acked(2, t.id)!!
        assertEquals("Whole milk\n2 l <fresh> & cold", t.note)
        // An unchanged note sends nothing; newlines and <, > and & are stored as typed.
        vm.setNote(t, t.note)
        assertEquals(2L, sent())
        vm.setCategory(t, "errands")
        t = acked(3, t.id)!!
        assertEquals("errands", t.category)
        // Setting the current category again clears it.
        vm.setCategory(t, "errands")
        t = acked(4, t.id)!!
        assertNull(t.category)
        vm.setPlan(t, 3)
        t = acked(5, t.id)!!
        assertEquals(3, t.pomodoros)
        // A plan of 0 clears the pomodoro count.
        vm.setPlan(t, 0)
        t = acked(6, t.id)!!
        assertNull(t.pomodoros)
        vm.setDuration(t, 100)
        t = acked(7, t.id)!!
        // Setting a duration keeps the pomodoro plan.
        assertEquals(100 to 3, t.scheduledDurationMinutes to t.pomodoros)
    }

    @Test
    fun `marking it rest shows at once and its toast undoes it`() {
        val t = task()
        vm.setRest(t, true)
        // The sheet shows rest before the server has acknowledged the write.
        assertTrue(vm.detail.value!!.rest)
        val toast = vm.toast.value!!
        assertEquals(R.string.rest_on_toast to listOf("Buy milk"), toast.text to toast.args)
        assertTrue(acked(2, t.id)!!.countsAsRest)
        toast.undo!!()
        assertFalse(acked(3, t.id)!!.countsAsRest)
        // The task is already not rest after the undo, so this sends nothing.
        vm.setRest(t, false)
        assertEquals(3L, sent())
    }

    @Test
    fun `repeat days make a rule the sheet opens, and stopping it stops the repeat`() {
        val t = task(day = today)
        vm.setRepeat(t, listOf(4, 0, 2))
        // Days are stored sorted.
        assertEquals(listOf(0, 2, 4), vm.detail.value!!.repeat)
        val run = acked(2, t.id)!!
        assertEquals(listOf(0, 2, 4), run.repeat)
        // The task is a run of a new rule, whose id is in seriesId.
        val ruleId = run.seriesId!!
        val repeats = RepeatsViewModel(repo)
        // What the sheet's "Repeats" button opens (MainRoute's openRule) is the rule the Repeats page lists.
        assertEquals(listOf(ruleId), eventually { runBlocking { repo.repeats().first() }.rules.map { it.id }.ifEmpty { null } })
        // The sheet stops the rule of a run through MainRoute's onStopRepeat.
        repeats.stop(ruleId, run.title)
        // The stop reaches the run as mutation 3, which leaves it with no repeat days and no
        // series.
        val after = acked(3, t.id)!!
        assertEquals(emptyList<Int>() to null, after.repeat to after.seriesId)
        assertEquals(R.string.rep_stopped, repeats.toast.value!!.text)
        assertNull(runBlocking { repo.task(ruleId).first() })
    }

    @Test
    fun `the add chip's Steps jumps to the step field, a step typed there is added, and a failed add keeps the text`() {
        val t = task()
        val (screen, _) = sheet()
        val keyboard = shadowOf(app().getSystemService(InputMethodManager::class.java))
        // The add chip is found by text that starts with the add label and a comma and space.
        screen.click(str(R.string.det_add) + ", ")
        assertFalse(keyboard.isSoftInputVisible)
        // last = true picks the last node matching that label.
        screen.click(str(R.string.det_steps), last = true)
        // The step field takes the focus, so the keyboard opens on it.
        eventually { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); keyboard.isSoftInputVisible }
        // The step's surrounding spaces are dropped when it is saved.
        screen.type(str(R.string.det_add_step_ph), "  Check the date ")
        screen.click(str(R.string.det_add))
        screen.waitFor("Check the date")
        assertEquals(listOf("Check the date"), acked(2, t.id)!!.steps.map { it.title })
        // With the repository closed, the next add fails.
        repo.close()
        screen.type(str(R.string.det_add_step_ph), "Pay")
        screen.click(str(R.string.det_add))
        eventually { vm.toast.value }
        assertEquals(R.string.signed_out, vm.toast.value!!.text)
        // The failed add leaves the typed text in the field.
        assertTrue(screen.has("Pay"))
    }

    @Test
    fun `a deleted task is gone until its toast undoes the delete`() {
        val t = task()
        vm.delete(t)
        eventually { vm.toast.value }
        // A deleted task reads as null.
        assertNull(acked(2, t.id))
        vm.toast.value!!.undo!!()
        // Undo restores the task as mutation 3.
        assertEquals("Buy milk", acked(3, t.id)!!.title)
    }

    @Test
    fun `closing the sheet saves the title and the note that were typed`() {
        val t = task()
        val (screen, shown) = sheet()
        screen.type(str(R.string.det_title), "Buy oat milk")
        screen.type(str(R.string.det_note_ph), "2 l")
        screen.click(str(R.string.close))
        assertFalse(shown.value)
        // The typed title and note are saved on close as two writes, mutations 2 and 3.
        val saved = acked(3, t.id)!!
        assertEquals("Buy oat milk" to "2 l", saved.title to saved.note)
    }

    private fun str(id: Int) = app().getString(id)

    /** The open task's DetailSheet with MainRoute's callbacks, and whether it is still shown. */
    private fun sheet(): Pair<Screen, MutableState<Boolean>> {
        // The window is given focus before content is set, which the keyboard check relies on.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().windowFocusChanged(true).get()
        val shown = mutableStateOf(true)
        activity.setContent {
            val task by vm.detail.collectAsState()
            // The callbacks are passed by position, so their order must match DetailCallbacks; the
            // step callback passes the task's id and the typed text to addStep.
            val cb = DetailCallbacks(
                vm::rename, vm::setDay, vm::setTime, vm::setRemind, vm::setRemindAt, vm::setNote,
                vm::setCategory, vm::setRepeat, vm::setPlan, vm::setDuration, vm::setRest,
                { x, step -> vm.addStep(x.id, step) }, vm::delete, vm::setRuleRemind, vm::setRuleRemindAt,
            )
            // The sheet renders only while shown is true and the detail is non-null; the close
            // callback sets shown to false.
            if (shown.value) task?.let { DetailSheet(it, today, FocusSettings(), cb, { shown.value = false }, Clock.system, vm.zone) }
        }
        // Waits until the note placeholder is on screen, so the sheet has composed before the test
        // interacts with it.
        return Screen(activity).also { it.waitFor(str(R.string.det_note_ph)) } to shown
    }
}
