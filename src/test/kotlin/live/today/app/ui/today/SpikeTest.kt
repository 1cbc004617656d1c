package live.today.app.ui.today

import java.io.File
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.today.app.AppContainer
import live.today.app.MemoryKeyStore
import live.today.app.app
import live.today.app.core.Clock
import live.today.app.data.DeviceLabel
import live.today.app.data.TodayRepository
import live.today.app.data.remote.RestIdentity
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.sync.SyncRepository
import live.today.stub.StubServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpikeTest {
    @Test
    fun spike() {
        val t0 = System.currentTimeMillis()
        MemoryKeyStore.install()
        val time = AtomicLong(Instant.parse("2025-03-12T04:00:00Z").toEpochMilli())
        val clock = Clock { time.get() }
        val dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile
        val stub = StubServer(port = 0, dir = dir, assets = File("src/main/assets/syncspec"), clock = { time.get() }).start()
        val token = runBlocking { RestIdentity(clock).createSpace(stub.url, DeviceLabel("t", "Android")).token }
        val repo = SyncRepository(stub.url, token, newStore(), clock, sseEnabled = false)
        val c = AppContainer(app(), clock)
        val vm = Class.forName("live.today.app.ui.AppRootKt").getDeclaredMethod("todayViewModel", TodayRepository::class.java, AppContainer::class.java)
            .apply { isAccessible = true }.invoke(null, repo, c) as TodayViewModel
        vm.viewModelScope.launch { vm.ui.collect {} }
        println("setup ${System.currentTimeMillis() - t0}")
        val id = runBlocking { vm.add("Write", clock.today(), null) }!!
        eventually { vm.ui.value.day.tasks.any { it.id == id } }
        println("added ${System.currentTimeMillis() - t0} ${vm.ui.value}")
        vm.tapSquare(vm.ui.value.day.tasks.single { it.id == id })
        eventually { vm.ui.value.live?.taskId == id }
        println("live ${System.currentTimeMillis() - t0} ${vm.ui.value.live} ${vm.toast.value}")
        eventually { repo.unsynced.value == 0 && repo.store.meta().cursor > 0 }
        Thread.sleep(1000)
        println("after ${System.currentTimeMillis() - t0} ${vm.ui.value.live}")
        repo.close(); stub.stop()
    }
}
