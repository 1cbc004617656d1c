package live.today.app

import java.io.File
import kotlinx.coroutines.runBlocking
import live.today.app.data.Credentials
import live.today.app.data.TodayException
import live.today.app.data.demo.DemoRepository
import live.today.app.prompts.PromptRuntime
import live.today.app.sync.SyncRepository
import live.today.stub.MemoryKeyStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppContainerTest {
    private val server = LocalServer()
    private val creds = Credentials(server.url, "tok")
    private val databases: List<String>
        get() = app().getDatabasePath("x").parentFile?.list()?.filter { it.startsWith("today-sync-") && it.endsWith(".db") }.orEmpty()

    @Before fun keystore() {
        MemoryKeyStore.install()
        server.on("/api/sync", body = """{"cursor":1}""")
    }

    @After fun stop() {
        PromptRuntime.reset()
        server.close()
    }

    private fun started() = AppContainer(app()).also { c -> eventually<Boolean> { c.session.value != Session.Loading } }

    @Test
    fun `a sign-in opens a replica that syncs, comes back after a restart, and forget wipes it`() {
        val first = started()
        assertEquals(Session.SignedOut, first.session.value)
        first.persist(creds)
        first.signIn(creds)
        val remote = eventually { first.session.value as? Session.Remote }
        assertEquals(server.url, remote.server)
        eventually { server.calls("/api/sync").isNotEmpty() }
        assertEquals("Bearer tok", server.calls("/api/sync").first().headers["authorization"])
        assertTrue(databases.single().matches(Regex("today-sync-[0-9a-f]{16}\\.db")))

        // The restart: the first process's replica is shut before the next one opens the file.
        (remote.repository as SyncRepository).let { it.close(); runBlocking { it.join() } }
        val next = started()
        assertEquals(server.url, (next.session.value as Session.Remote).server)
        assertTrue(next.session.value.repository is SyncRepository)

        next.forget()
        assertEquals(Session.SignedOut, next.session.value)
        eventually { databases.isEmpty() && next.credentials.load() == null }
        assertEquals(Session.SignedOut, started().session.value)
    }

    @Test
    fun `coming to the front opens the event stream and reports the app open`() {
        server.on("/api/presence", body = """{"show":false}""")
        server.on("/api/prompts", body = """{"prompts":[]}""")
        val c = started()
        c.persist(creds)
        c.signIn(creds)
        eventually { c.session.value is Session.Remote }
        c.setForeground(true)
        eventually { server.calls("/api/sync/events").isNotEmpty() && server.calls("/api/presence").isNotEmpty() }
        assertEquals("text/event-stream", server.calls("/api/sync/events").first().headers["accept"])
        assertEquals("active", server.calls("/api/presence").first().json.getValue("state").toString().trim('"'))
        c.forget()
    }

    @Test
    fun `another account's sign-in sweeps the old replica, and the demo closes the remote repository`() {
        val c = started()
        c.signIn(creds)
        eventually { databases.size == 1 }
        val old = databases.single()
        c.signIn(Credentials(server.url, "other-token"))
        eventually { databases.size == 1 && databases.single() != old }
        val remote = (c.session.value as Session.Remote).repo

        c.enterDemo()
        assertTrue(c.session.value.repository is DemoRepository)
        assertTrue(runCatching { runBlocking { remote.addTask("late", null) } }.exceptionOrNull() is TodayException.Unauthorized)
        assertNull(c.credentials.load())
    }
}
