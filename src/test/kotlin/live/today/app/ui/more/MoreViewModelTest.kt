/*
 * Exercises the More page's model and the screens reached from it against a signed-in StandIn:
 * device pairing by code or scanned text, device removal and sign-out, the looks and untimed
 * choices, installing a downloaded update, and the usage and status pill settings. Tests that
 * build no StandIn leave it unbuilt, because the lazy delegate is only read through st. One test
 * runs a SyncRepository against a scripted LocalServer instead, to count writes the server keeps
 * refusing.
 */
package live.today.app.ui.more

import android.app.Activity
import android.app.AppOpsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import com.google.zxing.client.android.Intents
import java.io.File
import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.R
import live.today.app.Session
import live.today.app.app
import live.today.app.data.DeviceLabel
import live.today.app.data.RepoStatus
import live.today.app.data.UntimedAs
import live.today.app.data.local.CanvasChoice
import live.today.app.data.local.LocalPrefs
import live.today.app.data.local.PaletteChoice
import live.today.app.data.local.ThemeChoice
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.pairing.PairCode
import live.today.app.sync.SyncRepository
import live.today.app.syncRepository
import live.today.app.timer.PillSettings
import live.today.app.ui.StandIn
import live.today.app.ui.onlyScreenFor
import live.today.app.ui.started
import live.today.app.update.InstallActivity
import live.today.app.update.ReadyUpdate
import live.today.app.update.Release
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The More page's model and callbacks as MainRoute builds them, over the signed-in container against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MoreViewModelTest {
    /**
     * Kept as a Lazy so stop can tell whether any test built it.
     */
    private val standIn = lazy { StandIn() }
    private val st by standIn
    /**
     * The model is built on first use, and so is the StandIn it reads.
     */
    private val more by lazy { MoreViewModel(st.repo, st.container::forget) }

    @After fun stop() { if (standIn.isInitialized()) st.close() }

    @Test
    fun `a new device is approved by the code it shows, listed and removed, and removing this phone signs it out`() {
        // Before pairing, the list holds only this phone, marked current.
        val phone = eventually { more.devices.value?.singleOrNull() }
        assertEquals(st.container.device.name to true, phone.name to phone.current)
        // A second device asks to pair and gets a code; !! fails the test if no ticket comes back.
        val ticket = runBlocking { st.container.identity.pairRequest(st.stub.url, DeviceLabel("Laptop", "Linux")) }!!
        more.lookup(ticket.code)
        val ask = eventually { more.pair.value as? PairStep.Ask }
        assertEquals(listOf(ticket.code, "Laptop", "Linux", false), listOf(ask.code, ask.info.name, ask.info.platform, ask.info.isAgent))
        more.decide(true)
        assertEquals(PairStep.Done(true, "Laptop"), eventually { more.pair.value as? PairStep.Done })
        assertEquals(listOf(phone.name, "Laptop"), more.devices.value?.map { it.name })
        // A code already approved is looked up again and no longer found.
        more.lookup(ticket.code)
        assertEquals(PairStep.NotFound, eventually { more.pair.value as? PairStep.NotFound })
        more.closePair()

        more.remove(more.devices.value!!.single { !it.current })
        // The removed device's name is passed as the toast's argument.
        eventually { more.toast.value?.takeIf { it.text == R.string.dev_removed && it.args == listOf("Laptop") } }
        assertEquals(listOf(phone.name), more.devices.value?.map { it.name })
        // Removing the current device ends this session.
        more.remove(phone)
        eventually { st.container.session.value == Session.SignedOut }
    }

    @Test
    fun `a scanned pairing QR asks to approve its device, other scanned text is refused`() {
        val ticket = runBlocking { st.container.identity.pairRequest(st.stub.url, DeviceLabel("Laptop", "Linux")) }!!
        val screen = st.open()
        screen.waitFor("More")
        screen.click("More")
        // Taps Scan, then answers the activity started for a result with the given text, as a
        // scanner would.
        fun scan(text: String) {
            screen.click(app().getString(R.string.dev_scan))
            val activity = shadowOf(st.activity!!.get())
            activity.receiveResult(activity.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, text))
            screen.idle()
        }
        // Text that is not a pairing link is refused with a message.
        scan("hello")
        screen.waitFor(app().getString(R.string.scan_bad))
        // A link built from the server and code shows the asking device's name and platform.
        scan(PairCode.url(st.stub.url, ticket.code))
        screen.waitFor("Laptop · Linux")
    }

    @Test
    fun `Items opens from More with its rows in view`() {
        runBlocking { listOf("Gym", "Taxes", "Call mom").forEach { st.repo.addTask(it, null) } }
        st.synced()
        val screen = st.open()
        screen.waitFor("More")
        screen.click("More")
        screen.click(app().getString(R.string.items_title))
        // The count shows the three tasks synced before the page opened.
        screen.waitFor("3 items")
        screen.waitFor("Call mom")
    }

    @Test
    fun `signing out ends the token on the server and the session here`() {
        more.signOut()
        eventually { st.container.session.value == Session.SignedOut }
        // A fresh repository with the old token and a new store. Its status shows whether the
        // server still accepts that token.
        val old = SyncRepository(st.stub.url, st.space.token, newStore(), sseEnabled = false)
        runBlocking { old.refreshDevices() }
        assertEquals(RepoStatus.SIGNED_OUT, old.status.value)
        old.close()
    }

    @Test
    fun `writes the server keeps refusing are counted as unsynced`() = LocalServer().use { server ->
        server.script("/api/sync", Reply(body = """{"cursor":1,"lastMutationId":0}"""), Reply(503, """{"lastMutationId":0,"retryAfterMs":60000}"""))
        val repo = syncRepository(server)
        eventually { repo.store.read { repo.store.meta().cursor == 1L } }
        runBlocking { repo.addTask("Buy milk", null) }
        // A write just made and not yet tried is not counted.
        assertEquals(0, repo.unsynced.value)
        // Each pass runs a sync by hand until the refused write is counted as 1.
        eventually { runBlocking { repo.syncOnce() }; repo.unsynced.value == 1 }
        repo.close()
    }

    @Test
    fun `the status pill settings open the first of their screens the phone has`() {
        // With no maker name the promotion settings screen opens for this package.
        PillSettings.open(app())
        assertEquals(PillSettings.ACTION_PROMOTION_SETTINGS to app().packageName, started()!!.let { it.action to it.getStringExtra(Settings.EXTRA_APP_PACKAGE) })
        // Only one screen was started.
        assertNull(started())
        // From here only the notification settings screen can be resolved.
        onlyScreenFor(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        // With this maker name, notification settings open with the switch key in the fragment
        // arguments.
        PillSettings.open(app(), "OnePlus")
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS to PillSettings.OPLUS_SWITCH_KEY, started()!!.let { it.action to it.getStringExtra(PillSettings.EXTRA_FRAGMENT_ARGS_KEY) })
    }

    @Test
    fun `on the page the looks and untimed time apply at once, a downloaded update installs, and usage access opens`() {
        val apk = File(st.container.updates.dir.apply { mkdirs() }, "today-510.apk").apply { writeBytes(ByteArray(10)) }
        st.container.updates.setReady(ReadyUpdate(Release(510, "0.5.10", "https://x/a.apk".toHttpUrl(), "00", 10, null), apk))
        val screen = st.open()
        // Waits for the text to show before tapping it.
        fun tap(text: String) { screen.waitFor(text); screen.click(text) }
        tap(app().getString(R.string.tab_more))
        for (choice in listOf(R.string.theme_dark, R.string.untimed_none)) tap(app().getString(choice))
        tap("Green")
        tap("Dots")
        val looks = listOf(ThemeChoice.DARK, PaletteChoice.GREEN, CanvasChoice.DOTS)
        assertEquals(looks, st.container.let { listOf(it.theme.value, it.palette.value, it.canvas.value) })
        // The choices are also saved in LocalPrefs, not just held by the container.
        assertEquals(looks, LocalPrefs(app()).let { listOf(it.theme, it.palette, it.canvas) })
        val laptop = st.laptop()
        // The untimed choice reaches the other device through sync as UNRECORDED.
        eventually { laptop.requestSync(0); laptop.untimedAs.value == UntimedAs.UNRECORDED }

        tap(app().getString(R.string.upd_install))
        val install = started()!!
        assertEquals(InstallActivity::class.java.name, install.component?.className)
        // Without permission to install packages, the activity first sends the user to allow
        // unknown sources.
        Robolectric.buildActivity(InstallActivity::class.java, install).setup()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started()?.action)
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        // With the permission granted, the activity opens the apk through the app's updates
        // content URI.
        Robolectric.buildActivity(InstallActivity::class.java, install).setup()
        val view = started()!!
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", "content://${app().packageName}.updates/updates/today-510.apk"),
            listOf(view.action, view.type, view.data.toString()))

        // without usage access the usage page links to the system's list
        shadowOf(app().getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().packageName, AppOpsManager.MODE_IGNORED)
        tap(app().getString(R.string.usage_title))
        tap(app().getString(R.string.usage_open_settings))
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, started()?.action)
    }
}
