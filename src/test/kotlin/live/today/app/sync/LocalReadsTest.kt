/*
 * Seeds one replica with tasks and time entries around Wednesday 2025-03-12 and checks the day,
 * task detail, span, items and repeats reads against it. Every read is a flow, and first() takes
 * its current value. The clock is fixed at noon that Wednesday, so it is today, and the tasks
 * scheduled for the 11th are the overdue candidates.
 */
package live.today.app.sync

import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.core.Clock
import live.today.app.data.Span
import live.today.app.data.TaskStatus
import live.today.app.row
import live.today.app.seededRepository
import live.today.app.taskRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The reads the screens make from the replica (views.sql over the bundled SQLite). */
@RunWith(RobolectricTestRunner::class)
class LocalReadsTest {
    private val server = LocalServer()
    private val clock = Clock.fixed(Instant.parse("2025-03-12T12:00:00Z").toEpochMilli())
    private val wed: LocalDate = LocalDate.parse("2025-03-12")

    @After fun stop() = server.close()

    /**
     * Builds a time_entries row on the test day. A null end leaves the entry open, and deleted
     * fills deleted_at.
     */
    private fun entry(id: String, task: String, start: String, end: String?, deleted: String? = null) = row(
        "time_entries", "id" to id, "task_id" to task, "started_at" to "2025-03-12T$start:00Z",
        "ended_at" to end?.let { "2025-03-12T$it:00Z" }, "deleted_at" to deleted,
    )

    /**
     * t0 is dated only by due_date. rule is a daily recurrence with step rs and occurrence occ.
     * old and olddone sit on the day before. proj has rest set and two levels of steps. e1 is a
     * 25-minute entry, e2 is open, e3 is deleted, and e4 logs an hour on gc.
     */
    private fun repo() = seededRepository(
        server,
        taskRow("t0", "title" to "One", "due_date" to "$wed", "day_rank" to 1.0),
        taskRow("t1", "title" to "Two", "scheduled_date" to "$wed", "day_rank" to 2.0, "scheduled_time" to "09:00:00"),
        taskRow("rule", "title" to "Daily", "scheduled_date" to "$wed", "recurrence" to obj("freq" to "daily")),
        taskRow("rs", "parent_id" to "rule"),
        taskRow("occ", "title" to "Daily", "scheduled_date" to "$wed", "day_rank" to 3.0, "series_id" to "rule"),
        taskRow("old", "scheduled_date" to "2025-03-11"), taskRow("olddone", "scheduled_date" to "2025-03-11", "status" to "done"),
        taskRow("inbox", "status" to "inbox"), taskRow("dropped", "status" to "dropped"),
        taskRow("thu", "scheduled_date" to "2025-03-13"), taskRow("sun", "scheduled_date" to "2025-03-16"),
        taskRow("nextmon", "scheduled_date" to "2025-03-17"),
        taskRow("proj", "title" to "Project", "rest" to true, "scheduled_date" to "2025-03-14"),
        taskRow("ch", "title" to "Child", "parent_id" to "proj"), taskRow("gc", "title" to "Grand", "parent_id" to "ch"),
        entry("e1", "t1", "09:00", "09:25"), entry("e2", "t1", "10:00", null), entry("e3", "t1", "11:00", "12:00", "2025-03-12T13:00:00Z"),
        entry("e4", "gc", "08:00", "09:00"),
        clock = clock,
    )

    @Test
    fun `a day lists its tasks by rank, today also brings the overdue and the undated count`() = runBlocking {
        val repo = repo()
        val today = repo.day(wed).first()
        // Ordered by day_rank 1, 2 and 3. t0 appears through its due_date, and the rule row itself
        // is not listed, only its occurrence.
        assertEquals(listOf("One", "Two", "Daily"), today.tasks.map { it.title })
        // olddone is on the same past day but done, so only old counts as overdue.
        assertEquals(listOf("old"), today.overdue.map { it.id })
        assertEquals(1, today.undatedCount)
        val two = today.tasks[1]
        // 1500 seconds is e1's 25 minutes alone, because e2 has no end and e3 is deleted. The
        // stored 09:00:00 reads back as 09:00.
        assertEquals(listOf<Any?>(1500L, 1, "09:00"), listOf(two.seconds, two.pomosDone, two.time))
        // A daily rule shows on its occurrence as all seven day indexes, 0 to 6.
        assertEquals((0..6).toList(), today.tasks[2].repeat)
        assertTrue(today.loaded)

        val thursday = repo.day(wed.plusDays(1)).first()
        assertEquals(listOf("thu"), thursday.tasks.map { it.id })
        // Another day carries no overdue list and an undated count of 0.
        assertEquals(emptyList<String>() to 0, thursday.overdue.map { it.id } to thursday.undatedCount)
        repo.close()
    }

    @Test
    fun `a task's detail carries its step tree, breadcrumbs, tracked time, series and inherited rest`() = runBlocking {
        val repo = repo()
        val proj = repo.task("proj").first()!!
        assertEquals(listOf("Child"), proj.steps.map { it.title })
        assertEquals(listOf("Grand"), proj.steps[0].steps.map { it.title })
        // A step's crumb lists its ancestors from the root down, without the step itself.
        assertEquals(listOf("Project", "Child"), proj.steps[0].steps[0].crumb)
        val gc = repo.task("gc").first()!!
        assertEquals(listOf("Project", "Child"), gc.crumb)
        // gc's 3600 seconds come from e4. gc has no rest flag of its own; restInherited comes from
        // proj, two levels up.
        assertEquals(listOf<Any?>(3600L, 0, true, false), listOf(gc.seconds, gc.pomosDone, gc.restInherited, gc.rest))
        assertEquals("rule", repo.task("occ").first()!!.seriesId)
        // t1 belongs to no series and no rule, while rs, a step of the rule, is inRule.
        assertEquals(null to false, repo.task("t1").first()!!.let { it.seriesId to it.inRule })
        assertTrue(repo.task("rs").first()!!.inRule)
        repo.close()
    }

    @Test
    fun `a week holds its Monday to Sunday tasks and a month its own days, rules left out`() = runBlocking {
        val repo = repo()
        val week = repo.span(Span.WEEK, wed).first()
        // The week holding Wednesday the 12th runs from Monday the 10th to Sunday the 16th.
        assertEquals((10..16).map { LocalDate.of(2025, 3, it) }, week.dates)
        // Done and overdue tasks inside the week are included; nextmon on the 17th is not.
        assertEquals(setOf("t0", "t1", "occ", "old", "olddone", "thu", "sun", "proj"), week.tasks.map { it.id }.toSet())
        val month = repo.span(Span.MONTH, wed).first()
        // The month span covers all 31 days of March, including nextmon, but still leaves out the
        // rule row.
        assertEquals(31, month.dates.size)
        assertTrue("nextmon" in month.tasks.map { it.id } && "rule" !in month.tasks.map { it.id })
        repo.close()
    }

    @Test
    fun `items hold the open roots with their steps, repeats each rule with this week's runs`() = runBlocking {
        val repo = repo()
        val roots = repo.items().first().tasks
        // Items leave out the rule, the dropped task and ch, a child, which appears only under
        // proj's steps.
        assertTrue("rule" !in roots.map { it.id } && "dropped" !in roots.map { it.id } && "ch" !in roots.map { it.id })
        assertEquals(listOf("Grand"), roots.single { it.id == "proj" }.steps.single().steps.map { it.title })
        val rule = repo.repeats().first().rules.single()
        assertEquals(listOf("rule", "Daily"), listOf(rule.id, rule.title))
        // The rule's week maps its one run, occ on Wednesday, to PENDING, from a weekStart of
        // Monday the 10th.
        assertEquals(mapOf(wed to TaskStatus.PENDING), rule.week)
        assertEquals(LocalDate.parse("2025-03-10"), rule.weekStart)
        assertEquals(listOf("rs"), rule.steps.map { it.id })
        repo.close()
    }
}
