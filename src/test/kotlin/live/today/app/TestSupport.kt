package live.today.app

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.platform.AndroidUiDispatcher
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import live.today.app.core.Clock
import live.today.app.sync.BundledSqlDb
import live.today.app.sync.LocalStore
import live.today.app.sync.SyncRepository
import live.today.app.sync.SyncSpec
import live.today.app.sync.obj
import live.today.app.sync.syncJson
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

/** Shared test setup: the app under Robolectric, its bundled sync spec, and a local HTTP server. */

fun app(): Application = RuntimeEnvironment.getApplication()

/** The sync spec the app parses from its own assets (read from src/main/assets, so plain JUnit tests can use it too). */
fun spec(): SyncSpec {
    fun asset(name: String) = File("src/main/assets/syncspec", name).readText()
    return SyncSpec.parse(asset("sync-schema.json"), asset("views.sql"))
}

/** A fresh replica file with the bundled spec. */
fun newStore(file: File = File.createTempFile("replica", ".db").also { it.delete() }): LocalStore =
    LocalStore(BundledSqlDb(file.path), spec())

/** A signed-in repository over [store] that talks to [server] (no event stream, app in front). */
fun syncRepository(server: LocalServer, store: LocalStore = newStore(), clock: Clock = Clock.system) =
    SyncRepository(server.url, "tok", store, clock, sseEnabled = false)

/**
 * A repository whose first pull brings the [patch] entries (see [row]); later rounds change
 * nothing and acknowledge no write, so local writes stay predicted.
 */
fun seededRepository(server: LocalServer, vararg patch: String, clock: Clock = Clock.system, serverNow: Long? = null): SyncRepository {
    val now = serverNow?.let { "\"serverNow\":\"${java.time.Instant.ofEpochMilli(it)}\"," } ?: ""
    server.script(
        "/api/sync",
        LocalServer.Reply(body = """{"cursor":1,$now"patch":[${patch.joinToString(",")}]}"""),
        LocalServer.Reply(body = """{"cursor":1}"""),
    )
    return syncRepository(server, clock = clock).also { r -> eventually<Boolean> { r.store.meta().cursor == 1L } }
}

/** A patch entry putting [fields] into [table]. */
fun row(table: String, vararg fields: Pair<String, Any?>) = """{"t":"$table","op":"put","row":${obj(*fields)}}"""

/** A task row as the server sends it: pending, titled by its id unless [fields] say otherwise. */
fun taskRow(id: String, vararg fields: Pair<String, Any?>) =
    row("tasks", "id" to id, "title" to id, "status" to "pending", "created_at" to "2025-01-01T00:00:00Z", *fields)

fun json(text: String): JsonObject = syncJson.parseToJsonElement(text).jsonObject

/** Polls [check] (running the main looper in between) until it holds, for up to [ms]. */
fun <T> eventually(ms: Long = 15_000, check: () -> T?): T {
    val end = System.currentTimeMillis() + ms
    while (true) {
        if (Looper.myLooper() == Looper.getMainLooper()) shadowOf(Looper.getMainLooper()).idle()
        val v = runCatching(check).getOrNull()
        if (v != null && v != false) return v
        if (System.currentTimeMillis() > end) fail("condition not met within $ms ms")
        Thread.sleep(20)
    }
}

/** Tells every network listener that a validated, unmetered network is up, so WorkManager runs what waits for one. */
fun online() {
    val cm = app().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    // the Wi-Fi network that setting made active (read before it, the first call would get the mobile one)
    val network = cm.activeNetwork!!
    val caps = ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }
    // also what a listener that registers later reads first (WorkManager re-registers while work runs)
    shadowOf(cm).setNetworkCapabilities(network, caps)
    shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network); it.onCapabilitiesChanged(network, caps) }
}

/** A new process of the app: the last one's replica shut, then TodayApplication's start again (same files, same keystore). */
fun restartApp() {
    ((app() as TodayApplication).container.session.value.repository as? SyncRepository)?.let { it.close(); runBlocking { it.join() } }
    app().onCreate()
}

/**
 * Compose's UI dispatchers live as long as the process, but Robolectric drops the main looper's queue after
 * each test: one that ended with a dispatch or a frame pending stays marked as scheduled and never runs
 * anything again (effects and recompositions of the next test's activity hang). Runs what they hold, which
 * clears the marks; call it before driving a second Compose activity in the same JVM.
 */
fun unstickCompose() {
    for (context in listOf(AndroidUiDispatcher.Main, AndroidUiDispatcher.CurrentThread)) {
        val d = context[ContinuationInterceptor] as AndroidUiDispatcher
        fun run(name: String, vararg args: Any) = d.javaClass.declaredMethods.single { it.name == name }.apply { isAccessible = true }.invoke(d, *args)
        run("performTrampolineDispatch")
        run("performFrameDispatch", System.nanoTime())
    }
}

/** An HTTP server on 127.0.0.1 answering each path with a handler; it records every call. */
class LocalServer : AutoCloseable {
    class Call(val method: String, val path: String, val headers: Map<String, String>, val body: String) {
        val json: JsonObject get() = json(body)
    }
    /** [chunked] sends the body without a Content-Length. */
    class Reply(
        val status: Int = 200, val body: String = "{}", val bytes: ByteArray? = null, val chunked: Boolean = false,
        val type: String = "application/json",
    )

    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val routes = ConcurrentHashMap<String, (Call) -> Reply>()
    val calls: MutableList<Call> = Collections.synchronizedList(mutableListOf())
    val url = "http://127.0.0.1:${http.address.port}"

    init {
        http.executor = Executors.newCachedThreadPool()
        http.createContext("/") { ex ->
            val call = Call(
                ex.requestMethod, ex.requestURI.toString(),
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() },
                ex.requestBody.readBytes().decodeToString(),
            )
            calls += call
            val reply = routes[ex.requestURI.path]?.invoke(call) ?: Reply(404, """{"error":"no route"}""")
            val bytes = reply.bytes ?: reply.body.toByteArray()
            ex.responseHeaders.add("Content-Type", reply.type)
            ex.sendResponseHeaders(reply.status, if (reply.chunked) 0 else if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun on(path: String, handler: (Call) -> Reply) { routes[path] = handler }
    fun on(path: String, status: Int = 200, body: String) = on(path) { Reply(status, body) }
    /** Answers [path] with [replies] in turn; the last one keeps answering. */
    fun script(path: String, vararg replies: Reply) {
        val left = ArrayDeque(replies.toList())
        on(path) { synchronized(left) { if (left.size > 1) left.removeFirst() else left.first() } }
    }
    fun calls(path: String): List<Call> = synchronized(calls) { calls.filter { it.path.substringBefore('?') == path } }

    override fun close() = runCatching { http.stop(0) }.let { }
}
