package live.today.app.ui

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.LocalDate
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import live.today.app.AppContainer
import live.today.app.MainActivity
import live.today.app.Screen
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.app
import live.today.app.data.Credentials
import live.today.app.data.DeviceLabel
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.prompts.PromptRuntime
import live.today.app.unstickCompose
import live.today.app.sync.SyncRepository
import live.today.stub.MemoryKeyStore
import live.today.stub.StubServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The stand-in in-process and the app's container signed in to a fresh space on it; [ahead] moves the stand-in's clock. */
class StandIn : AutoCloseable {
    @Volatile var ahead = 0L
    val stub = StubServer(
        dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile,
        assets = File("src/main/assets/syncspec"),
        clock = { System.currentTimeMillis() + ahead },
    ).start()
    val container: AppContainer get() = (app() as TodayApplication).container
    private val scope = MainScope()
    private val others = mutableListOf<SyncRepository>()
    val space = runBlocking {
        WorkManagerImpl.setDelegate(WorkManagerImpl(app(), Configuration.Builder().build()))
        MemoryKeyStore.install()
        container.identity.createSpace(stub.url, container.device)
    }
    val repo: SyncRepository = run {
        container.signIn(Credentials(stub.url, space.token))
        eventually { (container.session.value as? Session.Remote)?.repo as? SyncRepository }.also(::synced)
    }
    val today: LocalDate get() = container.clock.today(repo.zone)

    var activity: ActivityController<MainActivity>? = null
        private set

    /** MainActivity started (with [intent]) on this session. */
    fun open(intent: Intent? = null): Screen {
        unstickCompose()
        return Screen(Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { activity = it }.get())
    }

    /** Keeps [flow] collected, as a screen on show does. */
    fun watch(flow: Flow<*>) { scope.launch { flow.collect {} } }

    /** Waits until [r] has pulled and the stand-in took all its writes. */
    fun synced(r: SyncRepository = repo) {
        r.requestSync(0)
        eventually { r.store.read { r.store.meta().cursor > 0 && r.store.pendingCount() + r.store.shadowCount() == 0 } }
    }

    /** A second device of the same space, signed in with a recovery code. */
    fun laptop(): SyncRepository {
        val token = runBlocking { container.identity.recover(stub.url, space.recoveryCodes[0], DeviceLabel("Laptop", "Linux")) }
        return SyncRepository(stub.url, token!!, newStore(), sseEnabled = false).also { others += it; synced(it) }
    }

    override fun close() {
        activity?.pause()?.stop()?.destroy()
        unstickCompose()
        scope.cancel()
        others.forEach { it.close() }
        if (container.session.value != Session.SignedOut) container.forget()
        // forget's last step: the replicas are gone once WorkManager's work is cancelled
        eventually { app().getDatabasePath("x").parentFile?.list().orEmpty().none { it.startsWith("today-sync-") } }
        PromptRuntime.reset()
        stub.stop()
        WorkManagerImpl.setDelegate(null)
    }
}

/** What is printed while [block] runs (the stand-in "sends" its codes to its log). */
fun stdout(block: () -> Unit): String {
    val was = System.out
    val buf = ByteArrayOutputStream()
    System.setOut(PrintStream(buf, true))
    try { block() } finally { System.setOut(was) }
    return buf.toString()
}

/** The next activity the app started, if any. */
fun started(): Intent? = shadowOf(app()).nextStartedActivity

/** From now on only activities the phone has can start, and it has one for [action]. */
fun onlyScreenFor(action: String) {
    shadowOf(app()).checkActivities(true)
    shadowOf(app().packageManager).addResolveInfoForIntent(Intent(action),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "settings"; name = action } })
}
