package live.today.app.ui.repeats

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.R
import live.today.app.eventually
import live.today.app.ui.detail.EditViewModel
import live.today.app.ui.today.Rig
import live.today.app.ui.today.assertSoon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repeats page: adding a rule, its weekdays, stopping it and opening its task. */
@RunWith(RobolectricTestRunner::class)
class RepeatsTest {
    private val rig = Rig()

    @After fun close() = rig.close()

    @Test
    fun `a repeat added opens its card, a weekday toggles at once, and a stop hides it until undone`() {
        val repeats = rig.vm<RepeatsViewModel>("repeatsViewModel").also { rig.watch(it, it.ui) }
        fun rules() = repeats.ui.value.state.rules.map { it.title to it.days }
        // A toggle's write reaches the replica on IO after the screen shows it; the stand-in gets it only once it is there.
        fun synced(days: List<Int>) {
            eventually { runBlocking { rig.repo.repeats().first() }.rules.single().days == days }
            rig.synced()
        }
        assertFalse(runBlocking { repeats.add("   ") })
        assertTrue(runBlocking { repeats.add(" Stretch ") })
        // MainRoute opens the new rule's card once the list holds its id: the detail of the rule's task.
        val rule = eventually { repeats.ui.value.state.rules.firstOrNull { it.id == repeats.pendingOpen.value } }
        assertEquals("Stretch" to (0..6).toList(), rule.title to rule.days)
        val edit = EditViewModel(rig.repo).also { rig.watch(it, it.detail) }
        edit.open(rule.toTask().id)
        assertSoon(listOf<Any>("Stretch", true, (0..6).toList())) { edit.detail.value?.let { listOf(it.title, it.isRule, it.repeat) } }

        repeats.toggleDay(rule, 2)
        assertSoon(listOf("Stretch" to listOf(0, 1, 3, 4, 5, 6))) { rules() }
        synced(listOf(0, 1, 3, 4, 5, 6))
        assertSoon(listOf("Stretch" to listOf(0, 1, 3, 4, 5, 6))) { rules() }
        repeats.toggleDay(repeats.ui.value.state.rules.single(), 2)
        assertSoon(listOf("Stretch" to (0..6).toList())) { rules() }
        // The last day stays: a rule needs one.
        repeats.toggleDay(rule.copy(days = listOf(4)), 4)
        assertEquals(R.string.rep_need_one, repeats.toast.value?.text)
        synced((0..6).toList())

        repeats.stop(repeats.ui.value.state.rules.single())
        assertSoon(emptyList()) { rules() }
        assertSoon(R.string.rep_stopped to listOf<Any>("Stretch")) { repeats.toast.value?.let { it.text to it.args } }
        rig.synced()
        assertEquals(emptyList<Any>(), rules())
        repeats.toast.value!!.undo!!()
        assertSoon(listOf("Stretch" to (0..6).toList())) { rules() }
        rig.synced()
        assertSoon(listOf("Stretch" to (0..6).toList())) { rules() }
    }
}
