package live.today.app

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.provider.Settings
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import live.today.app.core.Clock
import live.today.app.data.Credentials
import live.today.app.data.DeviceLabel
import live.today.app.data.IdentityService
import live.today.app.data.TodayRepository
import live.today.app.data.demo.DemoRepository
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.CredentialStore
import live.today.app.data.local.KeystoreCredentialStore
import live.today.app.data.local.LocalPrefs
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice
import live.today.app.data.remote.RestIdentity
import live.today.app.prompts.PromptFlow
import live.today.app.prompts.PromptLaunch
import live.today.app.sync.BundledSqlDb
import live.today.app.sync.LocalStore
import live.today.app.sync.SyncRepository
import live.today.app.sync.SyncSpec
import live.today.app.update.UpdateStore
import live.today.app.usage.AndroidUsageSource
import live.today.app.usage.FakeUsageSource
import live.today.app.usage.UploadSwitch
import live.today.app.usage.UsageSource
import live.today.app.work.AndroidSyncHooks
import live.today.app.work.Background

/** Manual wiring of the app's services. */
class AppContainer(
    private val context: Context,
    val clock: Clock = Clock.system,
    val credentials: CredentialStore = KeystoreCredentialStore(context),
) {
    /** A demo session is restored from the demo pref only while this is set. */
    val allowHttp: Boolean = false

    val prefs = LocalPrefs(context)
    val identity: IdentityService = RestIdentity(clock)
    val updates = UpdateStore(context)
    /**
     * SupervisorJob: one failed job does not cancel the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Single-lane IO: credential saves, wipes, sweeps and repository builds run one at a time in
     * launch order, so a sweep and a wipe never overlap.
     */
    private val io = Dispatchers.IO.limitedParallelism(1)

    val device = DeviceLabel("Today · ${Build.MODEL}", "Android")

    private val themeFlow = MutableStateFlow(prefs.theme)
    val theme: StateFlow<ThemeChoice> = themeFlow.asStateFlow()
    private val paletteFlow = MutableStateFlow(prefs.palette)
    val palette: StateFlow<PaletteChoice> = paletteFlow.asStateFlow()
    private val canvasFlow = MutableStateFlow(prefs.canvas)
    val canvas: StateFlow<CanvasChoice> = canvasFlow.asStateFlow()

    // Loading until the persisted credentials resolve on the io dispatcher.
    private val sessionFlow = MutableStateFlow<Session>(Session.Loading)
    val session: StateFlow<Session> = sessionFlow.asStateFlow()

    /** Pending prompt launch; cleared on sign-out. */
    val promptLaunch = MutableStateFlow<PromptLaunch?>(null)

    // Parsed once, lazily, from the bundled assets.
    private val syncSpec by lazy {
        fun asset(name: String) =
            context.assets.open("syncspec/$name").bufferedReader().use { it.readText() }
        SyncSpec.parse(asset("sync-schema.json"), asset("views.sql"))
    }

    init {
        scope.launch {
            val restored = withContext(io) { restore() }
            // A sign-in or demo entered meanwhile wins over the restored session.
            if (sessionFlow.value == Session.Loading) sessionFlow.value = restored
            // The discarded restore's repository winds down like any replaced one.
            else restored.repository?.let(::windDown)
            if (restored is Session.Remote) started()
        }
    }

    // Whether the app is in front; the flag seeds every fresh SyncRepository below.
    @Volatile
    private var foreground = false

    // Fake data in demo mode, the device's own usage stats otherwise.
    val usage: UsageSource
        get() = if (session.value is Session.Demo) FakeUsageSource() else AndroidUsageSource(context)

    /** Null in demo mode. */
    val usageUpload: UploadSwitch? get() =
        if (session.value is Session.Demo) null else object : UploadSwitch {
            override val on: Boolean get() = prefs.uploadUsage
            override fun set(on: Boolean) = Background.setUsageUpload(context, on)
            override val lastUploadAt: Long? get() = prefs.lastUsageUpload
            override val backgroundRestricted: Boolean
                get() = AndroidUsageSource.backgroundRestricted(context)
            override fun openBatterySettings() {
                // The battery-optimization list first, the settings root as the
                // fallback when that screen can't be opened.
                for (action in listOf(
                    Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                    Settings.ACTION_SETTINGS,
                )) if (runCatching {
                        // NEW_TASK is required because the context need not be an Activity.
                        context.startActivity(Intent(action).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }.isSuccess) break
            }
        }

    /** Rebuilds the session from the demo pref or the stored credentials. */
    internal fun restore(): Session = when {
        prefs.demo && allowHttp -> Session.Demo(DemoRepository(clock))
        else -> credentials.load()?.let { Session.Remote(it.server, syncRepository(it)) }
            ?: Session.SignedOut
    }

    /** Local-first engine; the DB is bound to THESE credentials so switching servers never mixes data. */
    internal fun syncRepository(c: Credentials): SyncRepository {
        val db = databaseFor(c)
        // Sweep databases of other credentials off the device; this one's sidecars stay.
        dbFiles().filter { it.name != db.name && !it.name.startsWith(db.name) }.forEach(File::delete)
        return SyncRepository(
            c.server, c.token, LocalStore(BundledSqlDb(db.path), syncSpec), clock,
            AndroidSyncHooks(context), inFront = foreground,
        )
    }

    /**
     * The name hashes server and token joined by a newline, so "ab"+"c" and "a"+"bc" get different
     * names. Eight bytes give 16 hex digits, e.g. "today-sync-0123456789abcdef.db".
     */
    private fun databaseFor(c: Credentials): File {
        val digest = java.security.MessageDigest.getInstance("SHA-256")
            .digest((c.server + "\n" + c.token).toByteArray())
        // Named after the first 8 bytes of the credentials' hash.
        val tag = digest.take(8).joinToString("") { "%02x".format(it) }
        // The database directory may not exist before the first database is opened.
        return context.getDatabasePath("today-sync-$tag.db").also {
            it.parentFile?.mkdirs()
        }
    }

    /** Every per-credential sync database in the database directory, sidecar files included. */
    private fun dbFiles(): List<File> =
        context.getDatabasePath("x").parentFile
            ?.listFiles { f -> f.name.startsWith("today-sync-") }?.toList() ?: emptyList()

    /** Arms the background jobs and, once, a network callback that nudges sync. */
    private fun started() {
        Background.sessionStarted(context)
        // The flag is set only after registration succeeds, so a failed attempt is retried on the
        // next start.
        if (watchingNetwork) return
        // A regained connection tells the current sync repository right away.
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return
        try {
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                // Reads the session at call time, so it follows later switches and does nothing
                // outside a remote session.
                override fun onAvailable(network: Network) {
                    (sessionFlow.value.repository as? SyncRepository)?.onNetworkAvailable()
                }
            })
            watchingNetwork = true
        } catch (_: RuntimeException) {
            // Registration can fail; carry on without the callback.
        }
    }

    /**
     * Touched only from started(), which runs in scope on the main dispatcher.
     */
    private var watchingNetwork = false

    fun setForeground(inFront: Boolean) {
        // Recorded first, so repositories built later start with the current state.
        foreground = inFront
        (sessionFlow.value.repository as? SyncRepository)?.setForeground(inFront)
        if (inFront && sessionFlow.value is Session.Remote) {
            // Only coming to the front in a remote session counts as an app open.
            PromptFlow.appOpened(context)
        }
    }

    /** Saves [c] without switching the session. */
    fun persist(c: Credentials) {
        // Queued on the IO lane, behind any earlier wipe.
        scope.launch(io) { credentials.save(c) }
    }

    /** Opens the sync database for [c] and switches to a remote session. */
    fun signIn(c: Credentials) {
        scope.launch {
            // Hashing, the sweep and opening the database stay off the main thread.
            val repo = withContext(io) { syncRepository(c) }
            switchTo(Session.Remote(c.server, repo))
            // Started after the switch, so the network callback finds the new repository.
            started()
        }
    }

    fun enterDemo() {
        // The flag is saved before the switch; restore honours it only while allowHttp is set.
        prefs.demo = true
        switchTo(Session.Demo(DemoRepository(clock)))
    }

    /** Signs out and wipes stored credentials, usage settings and sync databases. */
    fun forget() {
        switchTo(Session.SignedOut) // signed out before the files are deleted
        promptLaunch.value = null
        scope.launch(io) {
            credentials.clear()
            prefs.demo = false
            prefs.uploadUsage = false
            prefs.lastUsageUpload = null
            prefs.lastFullUsageUpload = null
            Background.sessionEnded(context)
            dbFiles().forEach(File::delete)
        }
    }

    private fun switchTo(next: Session) {
        val previous = sessionFlow.value.repository
        // The new session is published before the old repository is closed, so readers of session
        // move off it first.
        sessionFlow.value = next
        // The identity check keeps a repository carried into the next session open.
        if (previous != null && previous !== next.repository) windDown(previous)
    }

    private fun windDown(repository: TodayRepository) {
        repository.close()
        // A closed SyncRepository finishes winding down off the main thread.
        if (repository is SyncRepository) scope.launch(io) {
            repository.join()
        }
    }

    /**
     * The choice is persisted before observers see it.
     */
    fun setTheme(t: ThemeChoice) { prefs.theme = t; themeFlow.value = t }
    fun setPalette(p: PaletteChoice) { prefs.palette = p; paletteFlow.value = p }
    fun setCanvas(c: CanvasChoice) { prefs.canvas = c; canvasFlow.value = c }
}
