/*
 * Tests Background.syncWhenOnline: after a sign-in against a LocalServer, the unique work
 * "today.sync" runs once the test reports the network as online. It succeeds when /api/sync
 * answers with a cursor, and it is left ENQUEUED after one attempt when the server answers 503.
 */
package live.today.app.work

import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.app
import live.today.app.data.Credentials
import live.today.app.eventually
import live.today.app.online
import live.today.stub.MemoryKeyStore
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The retry worker a failed sync schedules: it runs the session's sync once the network is there. */
@RunWith(RobolectricTestRunner::class)
class SyncWorkerTest {
    private val server = LocalServer()

    /** WorkManager is one per process, and Robolectric makes a new application per test: bind a fresh one to this test's. */
    @Before fun workManager() = WorkManagerImpl.setDelegate(WorkManagerImpl(app(), Configuration.Builder().build()))

    @After fun stop() {
        WorkManagerImpl.setDelegate(null)
        server.close()
    }

    private fun work() = WorkManager.getInstance(app()).getWorkInfosForUniqueWork("today.sync").get().single()

    @Test
    fun `a sync the server turned away is retried by the worker once online, until the server takes it`() {
        // The in-memory keystore is registered before the container signs in, which it does two
        // steps later.
        MemoryKeyStore.install()
        server.script("/api/sync", Reply(body = """{"cursor":1}"""))
        val container = (app() as TodayApplication).container
        // signIn waits until the session has left Loading.
        eventually { container.session.value != Session.Loading }
        container.signIn(Credentials(server.url, "tok"))
        // The sign-in itself has already called /api/sync once, before any worker runs.
        eventually { container.session.value is Session.Remote && server.calls("/api/sync").isNotEmpty() }

        Background.syncWhenOnline(app())
        eventually { online(); work().state == WorkInfo.State.SUCCEEDED }

        // A 503 with retryAfterMs puts the work back to ENQUEUED with runAttemptCount 1 rather
        // than SUCCEEDED.
        server.script("/api/sync", Reply(503, """{"retryAfterMs":60000}"""))
        Background.syncWhenOnline(app())
        eventually { online(); work().let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
        // Clears the sign-in this test made.
        container.forget()
    }
}
