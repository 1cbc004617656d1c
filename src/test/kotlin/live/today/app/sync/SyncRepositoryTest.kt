/*
 * Exercises SyncRepository under Robolectric against a LocalServer with a fixed clock. Each test
 * either scripts or handles /api/sync and the other endpoints it touches, builds a repository that
 * starts syncing on its own, and waits with eventually, withTimeout or flows for its state.
 * Covered are usage-upload retries, optimistic writes replaced by server rows, status changes on
 * 503 and 401, rejection notices, event-stream pokes, the idle anchor, the device id as HLC node,
 * and weekly reviews. Every test closes its repository at the end.
 */
package live.today.app.sync

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.core.Clock
import live.today.app.data.RepoStatus
import live.today.app.data.ReviewText
import live.today.app.data.SyncNotice
import live.today.app.data.TaskStatus
import live.today.app.data.TodayException
import live.today.app.eventually
import live.today.app.json
import live.today.app.newStore
import live.today.app.seededRepository
import live.today.app.taskRow
import live.today.app.usage.UploadOutcome
import live.today.app.syncRepository
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncRepositoryTest {
    private val server = LocalServer()
    private val now = Instant.parse("2025-03-12T12:00:00Z").toEpochMilli()
    private val clock = Clock.fixed(now)
    private val today: LocalDate = clock.today()

    @After fun stop() = server.close()

    /**
     * The mutation objects of one request's body.
     */
    private fun mutations(c: LocalServer.Call) = c.json.getValue("mutations").jsonArray.map { it.jsonObject }

    @Test
    fun `a usage upload refused with a 5xx is worth a retry, with another status not`() = runBlocking {
        val repo = syncRepository(server, clock = clock)
        // Re-programs /api/usage with the given status before each upload.
        suspend fun upload(status: Int): UploadOutcome { server.on("/api/usage", status, "{}"); return repo.uploadUsage(emptyList()) }
        // A 503 is worth a retry; a 400 is not.
        assertEquals(listOf(UploadOutcome.RETRY, UploadOutcome.FAILED), listOf(upload(503), upload(400)))
        repo.close()
    }

    @Test
    fun `a queued task shows at once, goes out in its wire form and the server's row replaces it`() = runBlocking {
        // Holds the push's reply so the optimistic local task can be checked before the server
        // answers.
        val answered = CountDownLatch(1)
        server.on("/api/sync") { c ->
            val sent = mutations(c)
            // The initial empty pull is answered at once with cursor 1.
            if (sent.isEmpty()) Reply(body = """{"cursor":1,"lastMutationId":0}""")
            else {
                answered.await(5, TimeUnit.SECONDS)
                val id = sent[0].getValue("args").jsonObject.str("id")
                // The server's row keeps the client's id but changes the title, which is how the
                // replacement is detected.
                Reply(body = """{"cursor":2,"lastMutationId":1,"results":[{"id":1,"status":"ok"}],"patch":[
                    {"t":"tasks","op":"put","row":{"id":"$id","title":"Buy milk, 2 l","status":"pending",
                     "scheduled_date":"$today","created_at":"2025-03-12T12:00:01Z"}}]}""")
            }
        }
        val repo = syncRepository(server, clock = clock)
        // Waits for the first pull so the push carries cursor 1.
        eventually { repo.store.meta().cursor == 1L }

        val id = repo.addTask("Buy milk", today)
        val local = repo.day(today).first().tasks.single()
        assertEquals(listOf(id, "Buy milk", TaskStatus.PENDING), listOf(local.id, local.title, local.status))

        answered.countDown()
        val synced = withTimeout(15_000) { repo.day(today).first { it.tasks.singleOrNull()?.title == "Buy milk, 2 l" } }
        assertEquals(id, synced.tasks.single().id)
        val push = server.calls("/api/sync").first { mutations(it).isNotEmpty() }
        assertEquals("Bearer tok", push.headers["authorization"])
        assertEquals(1L, push.json["cursor"].long())
        val m = mutations(push).single()
        // The wire args name the day date and carry exactly id, title and date.
        assertEquals(json("""{"id":"$id","title":"Buy milk","date":"$today"}"""), m["args"])
        // at is the fixed clock in microsecond ISO form, and baseTimingRev is 0.
        assertEquals(listOf("1", "task.create", "2025-03-12T12:00:00.000000Z", "0"),
            listOf("id", "name", "at", "baseTimingRev").map { m.getValue(it).toString().trim('"') })
        // The HLC's physical part is the fixed clock's time.
        assertTrue(Hlc.parse(m.str("hlc")!!)!!.ms == now)
        assertEquals(0, repo.store.read { repo.store.pendingCount() + repo.store.shadowCount() })
        repo.close()
    }

    @Test
    fun `503 takes the repository offline until a retry gets through, and 401 signs it out for good`() = runBlocking {
        // The 503 asks for a retry after 50 ms; the retry then succeeds at cursor 3.
        server.script("/api/sync", Reply(503, """{"lastMutationId":0,"retryAfterMs":50}"""), Reply(body = """{"cursor":3,"lastMutationId":0}"""))
        val repo = syncRepository(server, clock = clock)
        // The first status other than ONLINE must be OFFLINE.
        assertEquals(RepoStatus.OFFLINE, withTimeout(15_000) { repo.status.first { it != RepoStatus.ONLINE } })
        withTimeout(15_000) { repo.status.first { it == RepoStatus.ONLINE } }
        assertEquals(3L, repo.store.meta().cursor)

        server.script("/api/sync", Reply(401, """{"error":"revoked"}"""))
        repo.requestSync(0)
        withTimeout(15_000) { repo.status.first { it == RepoStatus.SIGNED_OUT } }
        val calls = server.calls("/api/sync").size
        // Waits a second to show no further request follows the 401.
        Thread.sleep(1_000)
        assertEquals("no retry after a 401", calls, server.calls("/api/sync").size)

        repo.close()
        // After a 401 and close, a new write fails with Unauthorized instead of queueing.
        assertTrue(runCatching { repo.addTask("late", today) }.exceptionOrNull() is TodayException.Unauthorized)
    }

    @Test
    fun `a start undone by a cancel is told once, other refusals as they come`() = runBlocking {
        val release = CountDownLatch(1)
        server.on("/api/sync") { c ->
            val sent = mutations(c)
            if (sent.isEmpty()) return@on Reply(body = """{"cursor":1,"lastMutationId":0}""")
            // The reply waits for release, so all three writes are queued before the push is
            // answered.
            release.await(5, TimeUnit.SECONDS)
            val results = sent.joinToString(",") { m ->
                val code = when (m.str("name")) {
                    "timer.start" -> "timing_moved_on"
                    "timer.cancel" -> "not_running"
                    else -> "task_gone"
                }
                """{"id":${m["id"]},"status":"rejected","code":"$code","message":"m${m["id"]}"}"""
            }
            // Acknowledges up to the last id sent.
            Reply(body = """{"cursor":2,"lastMutationId":${sent.last()["id"]},"results":[$results]}""")
        }
        val repo = syncRepository(server, clock = clock)
        eventually { repo.store.meta().cursor == 1L }
        // Collection begins before the writes so neither notice is missed.
        val notices = async { withTimeout(15_000) { repo.notices.take(2).toList() } }
        repo.start("t1")
        repo.cancelStart("t1")
        repo.complete("t2")
        release.countDown()
        assertEquals(
            listOf(SyncNotice(false, "start_undone", "m1", "timer.start"), SyncNotice(true, "task_gone", "m3", null)),
            notices.await(),
        )
        repo.close()
    }

    @Test
    fun `a poke on the event stream past the local cursor pulls at once, and a 401 there signs out`() {
        // A repository built directly with sseEnabled, pulling to cursor 1.
        server.on("/api/sync", body = """{"cursor":1}""")
        val repo = SyncRepository(server.url, "tok", newStore(), clock, sseEnabled = true)
        eventually { repo.store.meta().cursor == 1L }
        val pulls = server.calls("/api/sync").size
        server.on("/api/sync/events") {
            // A hello event, then a poke whose v of 7 is past the local cursor 1, which must
            // trigger another pull.
            Reply(body = "event: hello\ndata: {\"v\":1}\n\nevent: poke\ndata: {\"v\":7}\n\n", type = "text/event-stream")
        }
        eventually(10_000) { server.calls("/api/sync").size > pulls }
        assertEquals("Bearer tok", server.calls("/api/sync/events").first().headers["authorization"])

        // A 401 on the stream alone is enough to sign out.
        server.on("/api/sync/events", 401, "{}")
        eventually { repo.status.value == RepoStatus.SIGNED_OUT }
        repo.close()
    }

    @Test
    fun `with nothing running the idle anchor is the server's, and a start clears it`() = runBlocking {
        val idle = Instant.parse("2025-03-12T11:00:00Z")
        server.on("/api/now", body = """{"kind":"idle","idleSince":"$idle"}""")
        val repo = seededRepository(server, taskRow("a"), clock = clock)
        eventually { repo.idleSince.value == idle.toEpochMilli() }
        repo.start("a")
        eventually { repo.idleSince.value == null }
        repo.close()
    }

    @Test
    fun `the device id learnt from the server becomes the HLC node of later writes`() = runBlocking {
        server.on("/api/sync", body = """{"cursor":1,"lastMutationId":0}""")
        server.on("/api/devices", body = """{"devices":[{"id":"other","name":"Laptop"},
            {"id":"5f2a-77c1-9e0b-AB12CD34","name":"Phone","current":true}]}""")
        val repo = syncRepository(server, clock = clock)
        // Waits until a device id has been stored.
        eventually { repo.store.meta().deviceId }
        assertEquals("5f2a-77c1-9e0b-AB12CD34", repo.store.meta().deviceId)
        repo.addTask("x", null)
        // The test expects the node ab12cd34, the current device's id's last group in lower case.
        assertTrue(repo.store.pending().single().hlc.endsWith("-ab12cd34"))
        repo.close()
    }

    @Test
    fun `a saved review shows at once beside the server's numbers for its week`() = runBlocking {
        val monday = LocalDate.parse("2025-03-10")
        server.on("/api/sync", body = """{"cursor":1,"lastMutationId":0}""")
        // The week asked for is the Monday of today's week, passed as a query parameter.
        server.on("/api/review/weekly") { c ->
            assertEquals("/api/review/weekly?week=$monday", c.path)
            Reply(body = """{"weekStart":"$monday","completed":7,"focusedMinutes":240,"sessions":9}""")
        }
        val repo = syncRepository(server, clock = clock)
        // The plan holds a blank item between A and B.
        repo.saveReview(ReviewText(big = "Shipped", wins = "Tests", reflection = "Sleep more", plan = listOf("A", " ", "B")), today)
        val review = withTimeout(15_000) { repo.review(today).first { it.value?.stats?.completed == 7 } }.value!!
        assertTrue(review.savedThisWeek)
        // The shown text drops the blank plan item and ends with one empty entry.
        assertEquals(ReviewText("Shipped", "Tests", "Sleep more", listOf("A", "B", "")), review.text)
        assertEquals(listOf(monday, 240, 9), listOf(review.stats.weekStart, review.stats.focusedMinutes, review.stats.sessions))
        val args = repo.store.pending().single { it.name == "review.save" }.args.jsonObject
        assertEquals("$monday", args.str("weekStart"))
        // The saved plan is sent as HTML paragraphs of the non-blank items.
        assertEquals("<p>A</p><p>B</p>", args.str("plan"))
        repo.close()
    }
}
