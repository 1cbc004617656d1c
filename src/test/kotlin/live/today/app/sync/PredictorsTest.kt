/*
 * Checks the repository's local predictions of its writes. Each write changes the replica at once,
 * and the reads show the result without waiting for a server answer. The clock is fixed at noon on
 * 2025-03-12, and d is that date as text, so seeded rows can be scheduled for today. Some tests
 * also read store.pending() to compare the queued command and its arguments with the predicted
 * rows.
 */
package live.today.app.sync

import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import live.today.app.LocalServer
import live.today.app.core.Clock
import live.today.app.data.Change
import live.today.app.data.DayState
import live.today.app.data.TaskEdit
import live.today.app.data.TaskStatus
import live.today.app.data.TimeLog
import live.today.app.eventually
import live.today.app.row
import live.today.app.seededRepository
import live.today.app.taskRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local predictions of the writes the app sends, seen through the repository's reads while the server has not answered. */
@RunWith(RobolectricTestRunner::class)
class PredictorsTest {
    private val server = LocalServer()
    private val clock = Clock.fixed(Instant.parse("2025-03-12T12:00:00Z").toEpochMilli())
    private val today = clock.today()
    private val d = today.toString()

    @After fun stop() = server.close()

    private fun titles(s: DayState) = s.tasks.map { it.title }

    @Test
    fun `new tasks join the end of their day, steps follow the highest rank, undated ones wait in the inbox`() = runBlocking {
        val repo = seededRepository(
            server, taskRow("x", "scheduled_date" to d, "day_rank" to 3.0, "created_at" to "2025-12-31T00:00:00Z"), taskRow("y", "scheduled_date" to d),
            taskRow("p"), taskRow("c3", "parent_id" to "p", "rank" to "0003"), taskRow("c10", "parent_id" to "p", "rank" to "0010"),
            clock = clock,
        )
        // A is placed after x, whose day_rank 3.0 is the highest on the day. y, which has no
        // day_rank, still sorts after both.
        repo.addTask("A", today)
        // B follows c10, the highest step rank under p, so the string ranks 0003 and 0010 keep B
        // last.
        repo.addTask("B", null, parentId = "p")
        repo.addTask("C", null)
        val day = repo.day(today).first()
        assertEquals(listOf("x", "A", "y"), titles(day))
        assertEquals(TaskStatus.PENDING, day.tasks[1].status)
        // C, added with no date, brings the undated count to 2.
        assertEquals(2, day.undatedCount)
        assertEquals(listOf("c3", "c10", "B"), repo.task("p").first()!!.steps.map { it.title })
        val c = repo.items().first().tasks.single { it.title == "C" }
        // The undated task enters as INBOX, not PENDING.
        assertEquals(TaskStatus.INBOX, c.status)
        repo.close()
    }

    @Test
    fun `edits move a task to the end of its new day, clear days, and keep the reminder kinds apart`() = runBlocking {
        val repo = seededRepository(
            server, taskRow("x", "scheduled_date" to d, "day_rank" to 3.0), taskRow("z", "scheduled_date" to d, "day_rank" to 5.0),
            taskRow("y", "scheduled_date" to today.plusDays(1).toString(), "day_rank" to 1.0, "remind" to true),
            clock = clock,
        )
        // y moves from tomorrow to today and lands after z's rank 5.0, at the end. Clearing x's
        // day drops it from the list and adds it to the undated count.
        repo.update("y", TaskEdit(day = Change.To(today), time = Change.To("09:30")))
        repo.update("x", TaskEdit(day = Change.To(null)))
        val day = repo.day(today).first()
        assertEquals(listOf("z", "y"), titles(day))
        assertEquals("09:30", day.tasks[1].time)
        assertEquals(1, day.undatedCount)

        val at = Instant.parse("2025-03-12T09:45:00Z").toEpochMilli()
        // A fixed remindAt turns remind off. Setting remind with a lead time then clears remindAt,
        // so the two kinds never coexist.
        repo.update("y", TaskEdit(remindAt = Change.To(at)))
        val fixed = repo.task("y").first()!!
        assertEquals(at, fixed.remindAt)
        assertFalse(fixed.remind)
        repo.update("y", TaskEdit(remind = true, remindBefore = 10))
        val lead = repo.task("y").first()!!
        assertEquals(listOf(true, 10, null), listOf(lead.remind, lead.remindBefore, lead.remindAt))
        repo.close()
    }

    @Test
    fun `completing a task closes every step and stops the timer running on one`() = runBlocking {
        val repo = seededRepository(
            server, taskRow("p", "scheduled_date" to d), taskRow("c1", "parent_id" to "p", "rank" to "0001"),
            taskRow("c2", "parent_id" to "p", "rank" to "0002", "status" to "done"), clock = clock,
        )
        // Starting p runs the timer on c1, its first open step, not on p itself.
        repo.start("p")
        eventually { repo.timers.value.front?.taskId == "c1" }
        repo.complete("p")
        val p = repo.task("p").first()!!
        // c2 was already done, and c1 is closed along with p, giving three DONE statuses. The
        // timer on c1 stops.
        assertEquals(List(3) { TaskStatus.DONE }, listOf(p.status) + p.steps.map { it.status })
        eventually { repo.timers.value.front == null }
        repo.close()
    }

    @Test
    fun `a delete takes the subtree and its undo brings back only what went with it`() = runBlocking {
        val repo = seededRepository(
            server, taskRow("p", "scheduled_date" to d), taskRow("c1", "parent_id" to "p"),
            taskRow("c2", "parent_id" to "p", "deleted_at" to "2025-03-01T00:00:00Z"), clock = clock,
        )
        // The delete hides p and its step c1.
        repo.delete("p")
        assertEquals(emptyList<String>(), titles(repo.day(today).first()))
        assertNull(repo.task("c1").first())
        // restore brings back c1 but not c2, which had been deleted earlier on its own.
        repo.restore("p")
        assertEquals(listOf("c1"), repo.task("p").first()!!.steps.map { it.title })
        repo.close()
    }

    @Test
    fun `a note goes out as html against the revision it edits and reads back as the text typed`() = runBlocking {
        val repo = seededRepository(server, taskRow("n", "note" to "<p>old</p>", "note_rev" to 4), clock = clock)
        // The read returns the typed text, while the queued note goes out as escaped HTML. Each
        // line becomes a paragraph and the blank line an empty one. The command is sent against
        // baseRev 4, and the local note_rev becomes 5.
        repo.update("n", TaskEdit(note = "Buy <eggs>\n\nand milk"))
        assertEquals("Buy <eggs>\n\nand milk", repo.task("n").first()!!.note)
        val sent = repo.store.pending().single()
        assertEquals("task.noteSet", sent.name)
        assertEquals(obj("id" to "n", "html" to "<p>Buy &lt;eggs&gt;</p><p></p><p>and milk</p>", "baseRev" to 4L), sent.args)
        assertEquals(5L, repo.store.get("tasks", "n")!!["note_rev"].long())
        repo.close()
    }

    @Test
    fun `a rule's new days go out as weekly BYDAY and show on the rule at once`() = runBlocking {
        val repo = seededRepository(server, taskRow("r", "recurrence" to obj("freq" to "daily")), clock = clock)
        assertEquals((0..6).toList(), repo.repeats().first().rules.single().days)
        // Days 2, 0, 2 are deduplicated and sorted to 0 and 2. They go out as BYDAY with each
        // value plus one, giving 1 and 3.
        repo.setRepeat("r", listOf(2, 0, 2))
        assertEquals(listOf(0, 2), repo.repeats().first().rules.single().days)
        val rule = repo.store.pending().single().args.jsonObject.getValue("rule")
        assertEquals(obj("freq" to "weekly", "byday" to listOf(1, 3)), rule)
        repo.close()
    }

    @Test
    fun `logged time lands in the space's zone, counts toward its task and a bare rest gets the rest label`() = runBlocking {
        // The anchor zone is Europe/Berlin, one hour ahead of UTC on this March date, so local
        // times shift back an hour when stored.
        val repo = seededRepository(
            server, row("settings", "owner_id" to "me", "anchor_tz" to "Europe/Berlin"), taskRow("w", "scheduled_date" to d),
            clock = clock,
        )
        // 09:00 to 10:30 gives the 5400 seconds asserted for w.
        repo.logTime(TimeLog(today, "09:00", "10:30", taskId = "w"))
        // 24:00 is taken as the end of the day. The stored entry runs 22:00Z to 23:00Z and carries
        // the rest label, since it has no task.
        repo.logTime(TimeLog(today, "23:00", "24:00", rest = true))
        // An end before its start produces no entry, so only two rows are stored.
        repo.logTime(TimeLog(today, "11:00", "10:00", taskId = "w"))
        val w = repo.day(today).first().tasks.single()
        assertEquals(5400L to 3, w.seconds to w.pomosDone)
        val rest = repo.store.rows("time_entries").single { it["task_id"].isNullish }
        assertEquals(listOf("休息", "${d}T22:00:00.000000Z", "${d}T23:00:00.000000Z"), listOf("label", "started_at", "ended_at").map { rest.str(it) })
        assertEquals(2, repo.store.rows("time_entries").size)
        repo.close()
    }
}
