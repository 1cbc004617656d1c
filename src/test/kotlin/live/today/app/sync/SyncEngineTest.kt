/*
 * Drives SyncEngine directly over HttpSyncTransport against a LocalServer whose /api/sync replies
 * are scripted per test. It checks rebasing of server rows under unacknowledged writes,
 * renumbering of early writes, quarantine after repeated 503s, mapping of other replies,
 * schema-change resets and HLC stamps. Every engine has the fixed node abcd1234 and reads its
 * clock from time, which tests move, sometimes from inside a server handler. Requests are checked
 * afterwards through server.calls.
 */
package live.today.app.sync

import java.io.File
import java.net.ConnectException
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.data.TodayException
import live.today.app.json
import live.today.app.newStore
import live.today.app.spec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncEngineTest {
    private val server = LocalServer()
    /**
     * Milliseconds; setting it inside a handler makes time pass during one round.
     */
    private val time = AtomicLong(1_000)

    @After fun stop() = server.close()

    /**
     * The url can be swapped for a closed port while keeping the same store.
     */
    private fun engine(store: LocalStore = newStore(), url: String = server.url) =
        SyncEngine(store, HttpSyncTransport(url, "tok"), { "abcd1234" }, { time.get() })

    private fun sent(i: Int) = server.calls("/api/sync")[i].json
    /**
     * Lists the ids of the mutations sent in one request body.
     */
    private fun ids(body: JsonObject) = body.getValue("mutations").jsonArray.map { it.jsonObject["id"].long() }

    @Test
    fun `a server row for a task with a write still owed is rebased under the local write`() = runBlocking {
        val e = engine()
        server.script(
            "/api/sync",
            Reply(body = """{"cursor":1,"patch":[{"t":"tasks","op":"put","row":{"id":"t","title":"Old","category":null}}]}"""),
            Reply(body = """{"cursor":2,"lastMutationId":0,"patch":[{"t":"tasks","op":"put","row":{"id":"t","title":"Theirs","category":"work"}}]}"""),
            Reply(body = """{"cursor":3,"lastMutationId":1,"patch":[{"t":"tasks","op":"put","row":{"id":"t","title":"Mine","category":"home"}}]}"""),
        )
        // First pull puts the row as Old/null at cursor 1.
        e.sync()
        e.mutate("task.update", json("""{"id":"t","fields":{"title":"Mine"}}"""))
        // The reply's lastMutationId 0 leaves the local write unacknowledged. The server's
        // Theirs/work row is kept under it: the title comes from the write and the category from
        // the server, with one shadow row.
        e.sync()
        val row = e.store.get("tasks", "t")!!
        assertEquals(listOf("Mine", "work"), listOf(row.str("title"), row.str("category")))
        assertEquals(1, e.store.shadowCount())

        // lastMutationId 1 acknowledges the write, so the server row home replaces the row
        // outright and nothing is left pending or shadowed.
        e.sync()
        assertEquals("home", e.store.get("tasks", "t")!!.str("category"))
        assertEquals(listOf(0, 0), listOf(e.store.shadowCount(), e.store.pendingCount()))
        assertEquals(3L, e.meta().cursor)
    }

    @Test
    fun `writes made before the first pull are renumbered after the server's last id`() = runBlocking {
        val e = engine()
        e.mutate("task.create", json("""{"id":"a","title":"A"}"""))
        e.mutate("task.create", json("""{"id":"b","title":"B"}"""))
        server.on("/api/sync") { c ->
            val last = ids(c.json).lastOrNull() ?: 40L
            Reply(body = """{"cursor":9,"lastMutationId":$last}""")
        }
        val outcome = e.sync()
        assertEquals(2, (outcome as SyncOutcome.Ok).pages)
        // The first request carries no writes; the second carries the two writes renumbered 41 and
        // 42, hence two pages.
        assertEquals(listOf(emptyList(), listOf(41L, 42L)), listOf(ids(sent(0)), ids(sent(1))))
        assertEquals(0L, sent(0)["cursor"].long())
        // Numbering continues after the renumbered writes.
        assertEquals(43L, e.mutate("task.create", json("""{"id":"c","title":"C"}""")).id)
    }

    @Test
    fun `a write the server keeps refusing with 503 is quarantined on the fifth try`() = runBlocking {
        val e = engine()
        server.script("/api/sync", Reply(body = """{"cursor":1,"lastMutationId":0}"""), Reply(503, """{"lastMutationId":0,"retryAfterMs":7000}"""))
        e.sync()
        e.mutate("task.create", json("""{"id":"a","title":"A"}"""))
        // Each 503 returns its retryAfterMs and counts one attempt against the write.
        repeat(4) { assertEquals(SyncOutcome.Unavailable(7000), e.sync()) }
        assertEquals(4, e.store.pending().single().attempts)
        // On the fifth refusal the write is moved to quarantine, and a sync.skip with empty args
        // takes its place under the same id 1.
        e.sync()
        val skip = e.store.pending().single()
        assertEquals(listOf("sync.skip", "{}"), listOf(skip.name, skip.args.toString()))
        assertEquals(1L, skip.id)
        assertEquals(1, e.store.quarantineCount())

        // A 503 whose body has no parseable retryAfterMs is expected to give 2000.
        server.script("/api/sync", Reply(503, "busy"))
        assertEquals(SyncOutcome.Unavailable(2000), e.sync())
    }

    @Test
    fun `replies other than 200 and 503 end the round as an error or offline`() = runBlocking {
        val e = engine()
        server.script("/api/sync", Reply(500, "boom"))
        // A 500 is an Error carrying status and body. A 401, a 200 that is not JSON, and a refused
        // connection each end as Offline with distinct errors.
        assertEquals(SyncOutcome.Error(500, "boom"), e.sync())
        server.script("/api/sync", Reply(401, "{}"))
        assertTrue((e.sync() as SyncOutcome.Offline).error is TodayException.Unauthorized)
        server.script("/api/sync", Reply(200, "<html>"))
        assertTrue((e.sync() as SyncOutcome.Offline).error is TodayException.BadReply)
        // The port is kept, then the server closed, so a fresh engine on the same store meets a
        // refused connection.
        val port = server.url.substringAfterLast(':')
        server.close()
        assertTrue((engine(e.store, "http://127.0.0.1:$port").sync() as SyncOutcome.Offline).error is ConnectException)
        // None of these rounds moved the cursor.
        assertEquals(0L, e.meta().cursor)
    }

    @Test
    fun `a changed schema drops the mirror and pulls from zero until the server confirms the reset`() = runBlocking {
        // The temp file is deleted so the store creates a new database at that path.
        val file = File.createTempFile("replica", ".db").also { it.delete() }
        val first = engine(newStore(file))
        server.script("/api/sync", Reply(body = """{"cursor":5,"patch":[{"t":"tasks","op":"put","row":{"id":"t","title":"T"}}]}"""))
        first.sync()
        // Closed so the second store can open the same file.
        first.store.db.close()

        val old = spec()
        val changed = SyncSpec(old.tables + ("extra" to TableSpec("extra", listOf("id"), mapOf("id" to ColType.TEXT), emptyList())), old.views)
        // The spec now has an extra table, so opening the old file drops the mirrored rows, as the
        // null below shows.
        val e = engine(LocalStore(BundledSqlDb(file.path), changed))
        assertNull(e.store.get("tasks", "t"))
        e.mutate("task.create", json("""{"id":"n","title":"N"}"""))
        server.script(
            "/api/sync",
            Reply(body = """{"cursor":6,"lastMutationId":1}"""),
            Reply(body = """{"cursor":7,"reset":true,"lastMutationId":1}"""),
            Reply(body = """{"cursor":8,"lastMutationId":1}"""),
        )
        repeat(3) { e.sync() }
        // drop(1) skips the first engine's request.
        val pulls = server.calls("/api/sync").drop(1).map { it.json["cursor"].long() }
        // Pulls stay at cursor 0 until a reply says reset:true. The pull after that uses its
        // cursor 7.
        assertEquals(listOf(0L, 0L, 7L), pulls)
        // The local write made after the drop is still pushed on the first new round.
        assertEquals(listOf(1L), ids(sent(1)))
        assertTrue(!e.store.resetRequested())
    }

    @Test
    fun `write stamps follow the server clock and never go backwards`() = runBlocking {
        val e = engine()
        server.on("/api/sync") {
            time.set(1_200)
            Reply(body = """{"cursor":1,"serverNow":"1970-01-01T00:00:05.100Z","serverHlc":"000000000009000-0003-zzzzzzzz"}""")
        }
        time.set(1_000)
        e.sync()
        // 4000 is 5100, the server's time, less 1100, the midpoint of the 1000 sent and 1200
        // received.
        assertEquals(4_000L, e.meta().serverOffsetMs)
        val a = e.mutate("task.create", json("""{"id":"a"}"""))
        // 1200 local plus 4000 offset gives 5200.
        assertEquals(isoMicro(5_200), a.at)
        // 5200 is behind the server's 9000, so the HLC keeps 9000 and bumps the counter from 3 to
        // 4 under this node.
        assertEquals("000000000009000-0004-abcd1234", a.hlc)
        time.set(20_000)
        val b = e.mutate("task.create", json("""{"id":"b"}"""))
        time.set(10_000)
        val c = e.mutate("task.create", json("""{"id":"c"}"""))
        // 20000 plus 4000 passes 9000, so the counter restarts at 0. Moving back to 10000 gives
        // 14000, which is behind 24000, so the stamp holds 24000 and counts 1.
        assertEquals(listOf("000000000024000-0000-abcd1234", "000000000024000-0001-abcd1234"), listOf(b.hlc, c.hlc))
    }
}
