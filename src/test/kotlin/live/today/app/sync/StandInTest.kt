/*
 * Runs the app's real sign-in, pairing, recovery, device removal, event stream and contact binding
 * against a StubServer over https. Each test builds entry or contact view models on the app's
 * container, or extra SyncRepository replicas. It then polls with eventually until the
 * asynchronous state settles. Before each test the in-memory key store is installed. After each
 * test the container forgets its session, every extra replica is closed, the prompt runtime is
 * reset and the stub stops, in that order.
 */
package live.today.app.sync

import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.MainActivity
import live.today.app.R
import live.today.app.Screen
import live.today.app.Session
import live.today.app.TodayApplication
import live.today.app.app
import live.today.app.data.ContactKind
import live.today.app.data.Credentials
import live.today.app.data.CreatedSpace
import live.today.app.data.DeviceLabel
import live.today.app.data.RepoStatus
import live.today.app.data.TaskStatus
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.prompts.PromptRuntime
import live.today.app.ui.contact.ContactStep
import live.today.app.ui.contact.ContactViewModel
import live.today.app.ui.entry.EntryStep
import live.today.app.ui.entry.EntryViewModel
import live.today.stub.MemoryKeyStore
import live.today.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app's remote code as the app joins it, against the backend's stand-in (stubs/) over https. */
@RunWith(RobolectricTestRunner::class)
class StandInTest {
    /**
     * The stub's files are found in the parent directory of the javax.net.ssl.trustStore system
     * property, so the test JVM must set that property to a file in the stub's directory. The
     * server starts as the test instance is built, so each test gets its own.
     */
    private val stub = StubServer(dir = File(System.getProperty("javax.net.ssl.trustStore")).parentFile).start()
    /**
     * Resolved through app() on every access rather than captured once.
     */
    private val container get() = (app() as TodayApplication).container
    /**
     * Dates come from the container's clock, so tasks land on the day the app itself treats as
     * today.
     */
    private val today: LocalDate get() = container.clock.today()
    private val laptop = DeviceLabel("Laptop", "Linux")
    /**
     * Every replica made by device() is kept here so stop() can close it.
     */
    private val opened = mutableListOf<SyncRepository>()

    @Before fun keystore() { MemoryKeyStore.install() }

    /**
     * Replicas are closed after the container forgets its session, and the stub stops last, after
     * everything that talks to it.
     */
    @After fun stop() {
        container.forget()
        opened.forEach { it.close() }
        PromptRuntime.reset()
        stub.stop()
    }

    /** The entry screen's model as EntryRoute builds it over the app's container. */
    private fun entry(onSignedIn: (Credentials) -> Unit = { container.persist(it); container.signIn(it) }) =
        EntryViewModel(container.identity, container.device, stub.url, {}, container.allowHttp, onSignedIn, container.clock, container::persist)

    /**
     * Waits until the session is Session.Remote backed by a SyncRepository and returns that
     * repository.
     */
    private fun remote() = eventually { (container.session.value as? Session.Remote)?.repo as? SyncRepository }

    /**
     * Creates a fresh space on the stub for this phone's device, yielding its token and recovery
     * codes.
     */
    private fun space(): CreatedSpace = runBlocking { container.identity.createSpace(stub.url, container.device) }

    /** Another device's replica, as AppContainer builds one, signed in with [token]. */
    private fun device(token: String, events: Boolean = false) =
        SyncRepository(stub.url, token, newStore(), sseEnabled = events).also { opened += it }

    /**
     * Redeems the space's first recovery code as the Laptop device. A null from recover fails the
     * test at the !!.
     */
    private fun recovered(space: CreatedSpace, events: Boolean = false) =
        device(runBlocking { container.identity.recover(stub.url, space.recoveryCodes[0], laptop)!! }, events)

    /**
     * Synced means a first pull has moved the cursor above zero and no pending or shadow rows
     * remain. All three are read inside one store.read.
     */
    private fun synced(repo: SyncRepository) = eventually<Boolean> { repo.store.read { repo.store.meta().cursor > 0 && repo.store.pendingCount() + repo.store.shadowCount() == 0 } }

    /**
     * Takes only the first emission of today's day flow, reduced to id, title and status triples.
     */
    private fun SyncRepository.onToday() = runBlocking { day(today).first().tasks.map { Triple(it.id, it.title, it.status) } }

    @Test
    fun `a space made on this phone brings a task added and done here to a second device paired by code`() = runBlocking<Unit> {
        val phone = entry()
        phone.create()
        // The space exists once the recovery codes are shown, but the session turns remote only
        // after confirmCodes.
        eventually<Boolean> { phone.ui.value.step is EntryStep.Codes }
        phone.confirmCodes()
        val repo = remote()
        val id = repo.addTask("Buy milk", today)
        repo.complete(id)
        synced(repo)

        var paired: Credentials? = null
        val other = entry { paired = it }
        other.startPair()
        // The second entry model shows a pairing ticket; its code is what the first device looks
        // up and approves.
        val code = eventually { (other.ui.value.step as? EntryStep.Pair)?.ticket?.code }
        val asks = repo.lookupPair(code)
        // Both entry models share container.device, so the request names this phone itself on
        // Android.
        assertEquals(container.device.name to "Android", asks.name to asks.platform)
        repo.decidePair(code, approve = true)
        assertEquals(2, repo.devices.value?.size)
        // The main looper is advanced one second per poll so the waiting model's posted work can
        // run and fill paired, for up to 10 s.
        val creds = eventually(10_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); paired }
        assertEquals(stub.url, creds.server)

        // The paired token opens a separate replica, which must pull the task already marked DONE
        // on the first device.
        val second = device(creds.token)
        eventually<Boolean> { second.onToday().isNotEmpty() }
        assertEquals(listOf(Triple(id, "Buy milk", TaskStatus.DONE)), second.onToday())
    }

    @Test
    fun `a recovery code signs a lost phone back into its space, and a wrong one says so`() = runBlocking<Unit> {
        val space = space()
        val phone = entry()
        // A code that is not one of the space's gets rec_bad and leaves the session signed out.
        phone.recover("ABCD-EFGH")
        eventually<Boolean> { phone.ui.value.error == R.string.rec_bad }
        assertEquals(Session.SignedOut, container.session.value)

        // Index 1 is used, so the recovery does not depend on the first code.
        phone.recover(space.recoveryCodes[1])
        val repo = remote()
        repo.refreshDevices()
        // Two devices are expected: the one space() registered and this recovered phone. Only the
        // second is marked current.
        assertEquals(listOf(false, true), repo.devices.value?.map { it.current })
    }

    @Test
    fun `a phone removed from another device loses its session at the next sync and shows the entry screen`() = runBlocking<Unit> {
        val space = space()
        val creds = Credentials(stub.url, space.token)
        container.persist(creds)
        container.signIn(creds)
        // The activity is launched so the entry screen can be awaited once the session ends.
        val screen = Screen(Robolectric.buildActivity(MainActivity::class.java).setup().get())
        val repo = remote()
        synced(repo)
        val other = recovered(space)
        other.refreshDevices()
        // The recovered laptop removes the phone, which from the laptop's side is the one device
        // not marked current.
        other.removeDevice(other.devices.value!!.single { !it.current }.id)

        // Asks for a sync with no delay, so the server's refusal of the removed device arrives at
        // once.
        repo.requestSync(0)
        eventually<Boolean> { repo.status.value == RepoStatus.SIGNED_OUT }
        screen.waitFor(app().getString(R.string.entry_demo))
        assertEquals(Session.SignedOut, container.session.value)
        // Cleared credentials are polled for, not asserted outright.
        eventually<Boolean> { container.credentials.load() == null }
    }

    @Test
    fun `a change made on one device reaches the other through the event stream, with no poll`() = runBlocking<Unit> {
        val space = space()
        val phone = device(space.token)
        // Only the receiving replica opens the event stream.
        val other = recovered(space, events = true)
        synced(phone)
        // Both replicas finish a first pull before the write, so the task can only arrive through
        // a later change.
        synced(other)
        val id = phone.addTask("Call Sam", today)
        eventually<Boolean> { other.onToday() == listOf(Triple(id, "Call Sam", TaskStatus.PENDING)) }
    }

    @Test
    fun `a phone number is bound with the code sent to it, after a wrong code is refused`() {
        // The contact model runs over a replica of a freshly created space.
        val contact = ContactViewModel(device(space().token))
        val number = "+49 151 2345678"
        contact.bind(ContactKind.PHONE)
        contact.text(number)
        // The stub logs the code it sends, so stdout is captured while send runs and until the
        // model reaches the code step.
        val sent = stdout {
            contact.send()
            eventually<Boolean> { contact.ui.value.step is ContactStep.Code }
        }
        // The number is quoted with \Q…\E so its plus sign and space match literally; the group
        // takes the six digits.
        val code = Regex("text to \\Q$number\\E: your Today code is (\\d{6})").find(sent)!!.groupValues[1]
        // The wrong code is the right one plus one, wrapped and zero-padded to six digits: 999999
        // becomes 000000 and 012345 becomes 012346. It therefore never equals the real code.
        contact.text("%06d".format((code.toInt() + 1) % 1_000_000))
        contact.verify()
        eventually<Boolean> { contact.ui.value.error == R.string.ct_err_wrong }
        contact.text(code)
        contact.verify()
        assertEquals(number, eventually { contact.ui.value.status?.phone })
        // Only the phone is bound; email stays unset.
        assertNull(contact.ui.value.status?.email)
    }

    /** What [block] and the stand-in's threads print meanwhile (the stand-in "sends" codes to its log). */
    private fun stdout(block: () -> Any?): String {
        val was = System.out
        val buf = ByteArrayOutputStream()
        System.setOut(PrintStream(buf, true))
        try { block() } finally { System.setOut(was) }
        return buf.toString()
    }
}
