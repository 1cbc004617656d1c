package live.today.app

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.core.Clock
import live.today.app.data.DeviceLabel
import live.today.app.data.remote.RestIdentity
import live.today.app.prompts.PromptAction
import live.today.app.prompts.PromptCard
import live.today.app.prompts.PromptLaunch
import live.today.app.sync.SyncRepository
import live.today.app.timer.TimerService
import live.today.stub.MemoryKeyStore
import live.today.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The app from its start: MainActivity against the backend's stand-in, driven by the texts a person sees. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile)
    private val identity = RestIdentity(Clock.system)
    private val other = DeviceLabel("Other", "cli")
    private val container get() = (app() as TodayApplication).container

    @Before fun start() {
        MemoryKeyStore.install()
        stub.start()
        // A running timer animates forever; reduced motion lets the main looper idle.
        Settings.Global.putFloat(app().contentResolver, "animator_duration_scale", 0f)
    }

    @After fun stop() = stub.stop()

    private fun launch(intent: Intent? = null): Pair<ActivityController<MainActivity>, Screen> {
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return controller to Screen(controller.get()).also { it.waitFor("New account") }
    }

    /** Waits for [text] while the main looper's clock runs, so the app's delays (pairing polls) pass. */
    private fun Screen.advanceTo(text: String) {
        val end = System.currentTimeMillis() + 20_000
        while (!has(text)) {
            assertTrue("\"$text\" never showed: ${texts()}", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            idle()
        }
    }

    /** Another device of the space [token] opens, reading and writing through the stand-in. */
    private fun client(token: String) = SyncRepository(stub.url, token, newStore(), sseEnabled = false)

    @Test
    fun `sign-up lands on the schedule, a quick-added task syncs and is there after a restart, its timer runs in the service, a prompt opens the review, sign-out leaves`() {
        var (controller, screen) = launch()
        screen.type("Server", stub.url)
        screen.click("New account")
        screen.waitFor("I saved them")
        val codes = screen.texts().filter { it.matches(Regex("[A-Z0-9]{4}-[A-Z0-9]{4}")) }
        assertEquals(8, codes.size)
        screen.click("I saved them")
        screen.waitFor("Add task")
        assertTrue(screen.has("0 open"))

        screen.click("Add task")
        screen.type("What needs doing?", "Water the plants")
        screen.click("Add")
        screen.waitFor("Added")
        screen.click("Close")
        screen.waitFor("1 open")
        assertTrue(screen.has("Water the plants"))
        // Another device of the space, recovered with one of the codes shown, gets the task.
        val second = client(runBlocking { identity.recover(stub.url, codes.last(), other) })
        eventually(10_000) { runBlocking { second.syncOnce(); second.day(container.clock.today()).first() }.tasks.any { it.title == "Water the plants" } }
        second.close()

        // A new process of the app keeps the sign-in (the keystore stand-in) and opens on the space's schedule.
        controller.pause().stop().destroy()
        restartApp()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        screen = Screen(controller.get())
        screen.waitFor("Water the plants")

        screen.click("Water the plants", "Start")
        screen.waitFor("Pause")
        // The card's clock runs on while it shows.
        val clock = Regex("\\d+:\\d\\d")
        val shown = screen.texts().first(clock::matches)
        eventually { screen.idle(); screen.texts().first(clock::matches) != shown }
        val started = generateSequence { shadowOf(app()).nextStartedService }.map { it.component?.className }.toList()
        assertTrue(started.toString(), TimerService::class.java.name in started)
        // The notification's pause action reaches the service, which pauses the front timer.
        Robolectric.buildService(TimerService::class.java, Intent(app(), TimerService::class.java).setAction(TimerService.ACTION_PAUSE))
            .create().startCommand(0, 1)
        val repo = container.session.value.repository!!
        eventually { repo.timers.value.front?.paused }
        screen.waitFor("Resume")

        // A weekly-review prompt tapped while the app runs opens the review page.
        val card = PromptCard("p1", "review", "Your week", "", listOf(PromptAction("open_review", "Open")), null)
        controller.newIntent(PromptLaunch.reviewIntent(app(), card))
        screen.waitFor("Weekly review")

        screen.click("More")
        screen.click("Sign out")
        screen.click("Sign out", last = true)
        screen.waitFor("New account")
        eventually { container.credentials.load() == null }
    }

    @Test
    fun `an empty or http server is refused, a wrong recovery code is told, a right one signs in`() {
        val space = runBlocking { identity.createSpace(stub.url, other) }
        val (_, screen) = launch()
        screen.type("Server", "")
        screen.click("Save")
        screen.waitFor("Enter a server address")
        screen.type("Server", "http://localhost:1")
        screen.click("Save")
        screen.waitFor("The server address must start with https")

        screen.type("Server", stub.url)
        screen.click("Recover with a code")
        screen.type("Recovery code", "AAAA-BBBB")
        screen.click("Recover")
        screen.waitFor("That recovery code is not valid")
        screen.type("Recovery code", space.recoveryCodes.first())
        screen.click("Recover")
        screen.waitFor("Add task")
        assertEquals(stub.url, container.credentials.load()?.server)
    }

    @Test
    fun `pairing shows a code that another device approves, and the phone signs in`() {
        val approver = client(runBlocking { identity.createSpace(stub.url, other) }.token)
        val (_, screen) = launch()
        screen.type("Server", stub.url)
        screen.click("Pair with a device")
        screen.waitFor("Time left")
        val code = screen.texts().first { it.matches(Regex("\\d{3} \\d{3}")) }.replace(" ", "")
        runBlocking { approver.decidePair(code, true) }
        screen.advanceTo("Add task")
        approver.close()
        assertEquals(stub.url, container.credentials.load()?.server)
    }

    @Test
    fun `the demo opens the schedule, and a pick prompt that launched the app shows its picker`() {
        val card = PromptCard("p2", "gap", "What were you doing?", "Pick what you did", emptyList(), null)
        val (_, screen) = launch(PromptLaunch.pickIntent(app(), card, PromptAction("pick", "Pick", "task_id")))
        screen.click("Try the demo")
        screen.waitFor("Add task")
        screen.waitFor("Pick what you did")
    }
}
