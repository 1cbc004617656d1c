package live.today.app.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.today.app.AppContainer
import live.today.app.app
import live.today.app.core.Clock
import live.today.app.data.TodayRepository
import live.today.app.data.remote.RestIdentity
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.prompts.PromptRuntime
import live.today.app.sync.SyncRepository
import live.today.stub.MemoryKeyStore
import live.today.stub.StubServer

/**
 * The pages' view models as MainRoute builds them (ui/AppRoot.kt's factories, the app's container),
 * over a SyncRepository signed in to a fresh space on the backend's stand-in; app and stand-in share
 * one clock that the test moves ([time], from Wednesday 2025-03-12 12:00 in the space's zone).
 */
class Rig : AutoCloseable {
    val time = AtomicLong(Instant.parse("2025-03-12T04:00:00Z").toEpochMilli())
    val clock = Clock { time.get() }
    val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile, clock = time::get).start()
    val container = run { MemoryKeyStore.install(); AppContainer(app(), clock) }
    val repo = SyncRepository(
        stub.url, runBlocking { RestIdentity(clock).createSpace(stub.url, container.device).token }, newStore(), clock, sseEnabled = false,
    )
    val today: LocalDate = clock.today()

    /** A view model from AppRoot.kt's factory [name] (todayViewModel, repeatsViewModel). */
    @Suppress("UNCHECKED_CAST")
    fun <T : ViewModel> vm(name: String): T = Class.forName("live.today.app.ui.AppRootKt").declaredMethods.single { it.name == name }
        .apply { isAccessible = true }.invoke(null, repo, container) as T

    /** The schedule's view model, its ui collected as on screen. */
    fun today(): TodayViewModel = vm<TodayViewModel>("todayViewModel").also { watch(it, it.ui) }

    /** Keeps [flow] collected in [vm]'s scope, as a screen on show does (WhileSubscribed flows run only then). */
    fun watch(vm: ViewModel, flow: Flow<*>) { vm.viewModelScope.launch { flow.collect {} } }

    /** Adds a task through the repository and waits until the stand-in has it. */
    fun task(title: String, day: LocalDate? = today, parent: String? = null): String =
        runBlocking { repo.addTask(title, day, parent) }.also { synced() }

    /** Waits until every write has been taken by the stand-in and its reply pulled. */
    fun synced() {
        repo.requestSync(0)
        eventually { repo.store.read { repo.store.meta().cursor > 0 && repo.store.pendingCount() + repo.store.shadowCount() == 0 } }
    }

    override fun close() {
        repo.close()
        stub.stop()
        PromptRuntime.reset()
    }
}

/** Waits (running the main looper) until [actual] gives [expected]; fails showing the last value. */
fun <T> assertSoon(expected: T, actual: () -> T) {
    runCatching { eventually { actual() == expected } }
    org.junit.Assert.assertEquals(expected, actual())
}
