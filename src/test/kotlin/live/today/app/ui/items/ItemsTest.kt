package live.today.app.ui.items

import live.today.app.data.Task
import live.today.app.ui.detail.EditViewModel
import live.today.app.ui.items.ItemsFilter.ALL
import live.today.app.ui.items.ItemsFilter.DONE
import live.today.app.ui.items.ItemsFilter.OPEN
import live.today.app.ui.items.ItemsFilter.UNSCHEDULED
import live.today.app.ui.today.Rig
import live.today.app.ui.today.assertSoon
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The items page: every task, filtered and searched, with the schedule's row actions. */
@RunWith(RobolectricTestRunner::class)
class ItemsTest {
    private val rig = Rig()

    @After fun close() = rig.close()

    @Test
    fun `the list filters and searches every task, and its rows start, complete and delete`() {
        rig.task("Trip", null).let { rig.task("Pack bags", rig.today, it) }
        rig.task("Call mom", null); rig.task("Gym"); rig.task("Taxes"); rig.task("Junk")
        val items = ItemsViewModel(rig.repo).also { rig.watch(it, it.ui) }
        val today = rig.today()
        val edit = EditViewModel(rig.repo)
        fun shown(filter: ItemsFilter, query: String = "") = itemsShown(items.ui.value.tasks, filter, query).map { it.title }.toSet()
        fun row(title: String): Task = items.ui.value.tasks.single { it.title == title }
        assertSoon(setOf("Trip", "Call mom", "Gym", "Taxes", "Junk")) { shown(ALL) }

        today.tapSquare(row("Gym"))
        assertSoon("Gym") { items.ui.value.live?.title }
        today.completeTask(row("Taxes"))
        assertSoon(setOf("Taxes")) { shown(DONE) }
        edit.delete(row("Junk"))
        assertSoon(setOf("Trip", "Call mom", "Gym", "Taxes")) { shown(ALL) }
        rig.synced()

        assertEquals(setOf("Trip", "Call mom", "Gym"), shown(OPEN))
        // A parent with a dated step is scheduled; a done undated task is not listed as unscheduled.
        assertEquals(setOf("Call mom"), shown(UNSCHEDULED))
        // The search reaches steps, ignores case and surrounding blanks, and narrows the filter.
        assertEquals(setOf("Trip"), shown(OPEN, "  BAGS "))
        assertEquals(setOf<String>(), shown(DONE, "bags"))
        assertEquals(setOf("Trip", "Call mom", "Gym", "Taxes"), shown(ALL, "   "))
    }
}
