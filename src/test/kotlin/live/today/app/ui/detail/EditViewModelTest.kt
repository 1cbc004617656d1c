package live.today.app.ui.detail

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.data.DeviceLabel
import live.today.app.data.Task
import live.today.app.data.remote.RestIdentity
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.sync.SyncRepository
import live.today.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EditViewModelTest {
    private val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile).start()
    private val repo = SyncRepository(
        stub.url, runBlocking { RestIdentity().createSpace(stub.url, DeviceLabel("t", "Android")).token }, newStore(), sseEnabled = false,
    )
    private val vm = EditViewModel(repo)

    @After fun stop() { repo.close(); stub.stop() }

    /** The task as the repository reads it once the stand-in has acknowledged mutation [n]. */
    private fun acked(n: Long, id: String): Task? {
        eventually { repo.store.meta().lastMutationId == n && repo.store.read { repo.store.pendingCount() + repo.store.shadowCount() } == 0 }
        return runBlocking { repo.task(id).first() }
    }

    private fun task(title: String) = runBlocking { repo.addTask(title, null) }.let { acked(1, it)!! }

    @Test
    fun `a rename saves the trimmed title, and an empty one is not saved`() {
        val t = task("Buy milk")
        vm.rename(t, "  Buy oat milk ")
        val renamed = acked(2, t.id)!!
        assertEquals("Buy oat milk", renamed.title)
        vm.rename(renamed, "   ")
        assertEquals(3L, repo.store.meta().nextMutationId)
    }
}
