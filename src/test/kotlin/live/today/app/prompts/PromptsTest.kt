/*
 * Drives the prompt pipeline under Robolectric against a LocalServer. It pulls pending prompts,
 * claims each one before showing it, turns accepted claims into notifications, handles
 * notification buttons and reports phone presence. PromptRuntime is a shared holder of clock,
 * credentials and repository. setUp points it at a fixed clock and the local server, and stop
 * resets it so no test inherits another's settings. Results are read back in two places: posted
 * notifications through the shadow NotificationManager, and server.calls, which shows which
 * prompts were claimed and in what order.
 */
package live.today.app.prompts

import android.Manifest
import android.app.AlarmManager
import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.os.Process
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.LocalServer.Reply
import live.today.app.R
import live.today.app.app
import live.today.app.core.Clock
import live.today.app.data.Credentials
import live.today.app.json
import live.today.app.reminders.ReminderScheduler
import live.today.app.seededRepository
import live.today.app.sync.ReminderAlarm
import live.today.app.sync.str
import live.today.app.taskRow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class PromptsTest {
    private val server = LocalServer()
    /**
     * Fixed at noon UTC, so prompt ages, retry times and countdown starts below are exact offsets
     * from it.
     */
    private val now = Instant.parse("2025-03-12T12:00:00Z").toEpochMilli()
    private val nm: NotificationManager get() = app().getSystemService(NotificationManager::class.java)!!

    @Before fun setUp() {
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PromptRuntime.clock = Clock.fixed(now)
        PromptRuntime.credentials = { Credentials(server.url, "tok") }
        // No repository by default; only the button test swaps in a seeded one.
        PromptRuntime.repository = { null }
    }

    @After fun stop() {
        PromptRuntime.reset()
        server.close()
    }

    /**
     * Finds a notification the way PromptNotifier posts it: the shared TAG with the prompt id's
     * hashCode as the notification id.
     */
    private fun shown(id: String): Notification? = shadowOf(nm).getNotification(PromptNotifier.TAG, id.hashCode())
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()
    /**
     * Ids of claim requests, in the order the server received them.
     */
    private fun claimed() = server.calls("/api/prompts/claim").map { it.json.str("id") }
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    @Test
    fun `a pull shows the newest three fresh unseen prompts, oldest first, and remembers what it settled`() = runBlocking {
        fun ago(min: Int) = iso(now - min * 60_000L)
        // p1 to p4 are 90, 10, 40 and 50 minutes old, p5 to p7 have no time, and the last two
        // entries are malformed. Of the prompts this test claims, the first pull takes p4, p2 and
        // p5 in that order: oldest timed first, the untimed one last. p1, the oldest, waits for
        // later pulls. The stale_timer and due entries are never claimed here.
        server.on("/api/prompts", body = """{"prompts":[
            {"id":"p1","kind":"weekly","at":"${ago(90)}"}, {"id":"p2","kind":"late_start","at":"${ago(10)}"},
            {"id":"p3","kind":"stale_timer","at":"${ago(40)}"}, {"id":"p4","kind":"day_end","at":"${ago(50)}"},
            {"id":"p5","kind":"untimed"}, {"id":"p6","kind":"due"}, {"id":"p7","kind":"untimed"}, "junk", {"kind":"untimed"}]}""")
        // p2 is declined as already answered, p1 is declined with a retry one minute on, and any
        // other id is shown with the title "Shown <id>".
        server.on("/api/prompts/claim") { c ->
            when (val id = c.json.str("id")) {
                "p2" -> Reply(body = """{"show":false,"reason":"answered"}""")
                "p1" -> Reply(body = """{"show":false,"retryAt":"${iso(now + 60_000)}"}""")
                else -> Reply(body = """{"show":true,"id":"$id","kind":"untimed","title":"Shown $id"}""")
            }
        }
        // Marked as seen beforehand, so p7 is never claimed.
        PromptSeen.mark(app(), "p7")
        val api = PromptApi(server.url, "tok")
        shadowOf(app()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With notifications denied, the pull returns 0 without claiming anything.
        assertEquals(0, PromptPull.run(app(), api))
        assertEquals(emptyList<String>(), claimed())

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The result 2 counts the notifications shown, p4 and p5; p2 was claimed but its reply
        // declined it.
        assertEquals(2, PromptPull.run(app(), api))
        assertEquals(listOf("p4", "p2", "p5"), claimed())
        assertEquals("Shown p4", shown("p4")?.text(Notification.EXTRA_TITLE))
        assertNull(shown("p2"))
        // All three settled prompts are remembered as seen, including p2, which was never shown.
        // p1, declined with a retryAt, is claimed again on each of the next two pulls, and those
        // pulls show nothing.
        assertTrue(listOf("p2", "p4", "p5").all { PromptSeen.has(app(), it) })
        repeat(2) { assertEquals(0, PromptPull.run(app(), api)) }
        assertEquals(listOf("p4", "p2", "p5", "p1", "p1"), claimed())
    }

    @Test
    fun `an alarm claims its prompt, is re-armed when the server says later, and counts down to a prompt's start`() = runBlocking {
        val alarm = ReminderAlarm("r1", now, "Pay rent", kind = "due")
        val startsAt = now + 30 * 60_000L
        // One reply per claim, consumed in order: shown with actions, declined twice with a retry
        // ten minutes on, a 500, then shown with a start time.
        server.script(
            "/api/prompts/claim",
            Reply(body = """{"show":true,"id":"r1","kind":"due","title":"Rent is due","actions":[{"id":"done","label":"Paid"},{"id":"ignore","label":"x"}]}"""),
            Reply(body = """{"show":false,"reason":"busy","retryAt":"${iso(now + 600_000)}"}"""),
            Reply(body = """{"show":false,"reason":"busy","retryAt":"${iso(now + 600_000)}"}"""),
            Reply(500, "{}"),
            Reply(body = """{"show":true,"id":"r1","kind":"due","title":"Dentist","startsAt":"${iso(startsAt)}"}"""),
        )
        PromptFlow.onAlarm(app(), alarm, 0)
        val claimedCard = shown("r1")!!
        assertEquals("Rent is due", claimedCard.text(Notification.EXTRA_TITLE))
        // Only the done action becomes a button; the ignore action is left off the card.
        assertEquals(listOf("Paid"), claimedCard.actions.map { it.title.toString() })
        assertEquals("Bearer tok", server.calls("/api/prompts/claim").first().headers["authorization"])
        nm.cancelAll()

        // Two declines follow, from attempt 0 and attempt 3. Afterwards exactly one alarm is
        // scheduled, at retryAt, and its intent carries attempt 1, which matches the re-arm from
        // the attempt-0 call.
        PromptFlow.onAlarm(app(), alarm, 0)
        PromptFlow.onAlarm(app(), alarm, 3)
        assertNull(shown("r1"))
        val again = shadowOf(app().getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(now + 600_000, again.triggerAtMs)
        val fired = shadowOf(again.operation).savedIntent
        assertEquals("today://reminder/r1" to 1, fired.dataString to fired.getIntExtra(ReminderScheduler.EXTRA_ATTEMPT, 0))

        // The 500 reply goes to an untimed alarm, and no notification is posted for it.
        PromptFlow.onAlarm(app(), alarm.copy(id = "u1", kind = "untimed"), 0)
        assertNull(shown("u1"))

        // The last reply carries a startsAt 30 minutes on, so the card counts down to it. Its when
        // is that start, a chronometer is shown, and the text holds the start's local HH:mm.
        PromptFlow.onAlarm(app(), alarm, 0)
        val countdown = shown("r1")!!
        assertEquals(startsAt, countdown.`when`)
        assertTrue(countdown.extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
        assertTrue(countdown.text(Notification.EXTRA_TITLE)!!.contains("Dentist"))
        val hhmm = DateTimeFormatter.ofPattern("HH:mm").format(Instant.ofEpochMilli(startsAt).atZone(ZoneId.systemDefault()))
        assertTrue(countdown.text(Notification.EXTRA_TEXT)!!.contains(hhmm))
    }

    @Test
    fun `a button on a prompt acts through the repository, and offline a later is queued half an hour on`() = runBlocking {
        // Task t is at 23:45 on the frozen day, so a half-hour Later crosses midnight: 23:45 plus
        // 30 minutes gives 00:15 on 2025-03-13.
        val repo = seededRepository(server, taskRow("t", "scheduled_date" to "2025-03-12", "scheduled_time" to "23:45"), clock = Clock.fixed(now))
        PromptRuntime.repository = { repo }
        val card = PromptCard("c1", "due", "Dentist", "", listOf(PromptAction("done", "Done"), PromptAction("later", "Later")), "t")
        // The act endpoint answers the first Done with a result text, Later with a 503 and the
        // second Done with a 404.
        server.script("/api/prompts/act", Reply(body = """{"result":"Marked done"}"""), Reply(503, "{}"), Reply(404, "{}"))
        // Reposts the card, hands the labelled button's saved intent straight to
        // PromptActionReceiver, then joins PromptFlow.last, the job that handling started, so the
        // assertions see its outcome.
        fun press(label: String) {
            PromptNotifier.show(app(), card)
            val button = shown("c1")!!.actions.single { it.title == label }
            PromptActionReceiver().onReceive(app(), shadowOf(button.actionIntent).savedIntent)
            runBlocking { PromptFlow.last!!.join() }
        }
        press("Done")
        assertEquals(json("""{"id":"c1","action":"done"}"""), server.calls("/api/prompts/act").single().json)
        assertEquals("Marked done", shown("c1")!!.text(Notification.EXTRA_TEXT))

        // After the 503, Later is applied through the repository instead: the task moves and the
        // card shows the queued text.
        press("Later")
        assertEquals(app().getString(R.string.prompt_queued), shown("c1")!!.text(Notification.EXTRA_TEXT))
        val moved = repo.task("t").first()!!
        assertEquals("2025-03-13" to "00:15", moved.day.toString() to moved.time)

        press("Done")
        // A 404 on the act call removes the card.
        assertNull(shown("c1"))
        repo.close()
    }

    @Test
    fun `a prompt's buttons open the screen they name and an offline note opens with its card`() {
        // The id contains a slash. Four actions are given, and the x action does not become a
        // button.
        val card = PromptCard(
            "w/1", "weekly", "Weekly review", "How did it go?",
            listOf(PromptAction("pick", "Pick a task"), PromptAction("open_review", "Review"), PromptAction("fill_gaps", "Gaps"), PromptAction("x", "Fourth")),
            null,
        )
        PromptNotifier.show(app(), card)
        val n = shown("w/1")!!
        assertEquals(listOf("Pick a task", "Review", "Gaps"), n.actions.map { it.title.toString() })
        assertEquals(
            listOf(PromptLaunch.Pick("w/1", "pick", "How did it go?"), PromptLaunch.Review("w/1"), PromptLaunch.Gaps("w/1")),
            n.actions.map { PromptLaunch.from(shadowOf(it.actionIntent).savedIntent) },
        )
        // Without a note, the card body's intent yields no PromptLaunch.
        assertNull(PromptLaunch.from(shadowOf(n.contentIntent).savedIntent))
        // Reposting the same card with a note makes its body open PromptLaunch.Offline.
        PromptNotifier.show(app(), card, note = "No connection")
        assertEquals(PromptLaunch.Offline, PromptLaunch.from(shadowOf(shown("w/1")!!.contentIntent).savedIntent))
    }

    @Test
    fun `the presence check reports phone use, claims a busy prompt after twenty minutes and the end once`() = runBlocking {
        // Grants usage access through the app op, so the check can read usage events.
        shadowOf(app().getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().packageName, AppOpsManager.MODE_ALLOWED)
        val usage = shadowOf(app().getSystemService(UsageStatsManager::class.java))
        fun event(at: Long, type: Int) = usage.addEvent(EventBuilder.buildEvent().setTimeStamp(at).setEventType(type).setPackage("android").build())
        // Phone use began ten minutes before now: the screen turned interactive a second earlier,
        // and the keyguard was hidden at since.
        val since = now - 10 * 60_000L
        event(since - 1_000, Event.SCREEN_INTERACTIVE)
        event(since, Event.KEYGUARD_HIDDEN)
        server.on("/api/presence", body = """{"show":false}""")
        server.on("/api/prompts/claim", body = """{"show":true,"id":"busy1","kind":"untimed","title":"What are you up to?"}""")
        server.on("/api/prompts", body = """{"prompts":[]}""")

        // The first check reports active since then with form phone. It makes no claim yet,
        // because ten minutes is under the twenty-minute threshold.
        PromptFlow.check(app())
        assertEquals(json("""{"state":"active","since":"${iso(since)}","form":"phone"}"""), server.calls("/api/presence").single().json)
        assertEquals(0, server.calls("/api/prompts/claim").size)
        // Moving the clock 15 minutes on makes the active stretch 25 minutes long, so the next
        // check claims a busy untimed prompt with since among its facts.
        PromptRuntime.clock = Clock.fixed(now + 15 * 60_000L)
        PromptFlow.check(app())
        assertEquals(json("""{"kind":"untimed","facts":{"moment":"busy","since":"${iso(since)}"}}"""), server.calls("/api/prompts/claim").single().json)
        assertEquals("What are you up to?", shown("busy1")?.text(Notification.EXTRA_TITLE))

        // The screen goes off at 14 minutes past the original now. Of the next two checks, one
        // reports away since that moment, and the other sends no presence at all, so three reports
        // are recorded in total.
        event(now + 14 * 60_000L, Event.SCREEN_NON_INTERACTIVE)
        repeat(2) { PromptFlow.check(app()) }
        val presence = server.calls("/api/presence").map { it.json }
        assertEquals(listOf("active", "active", "away"), presence.map { it.str("state") })
        assertEquals(iso(now + 14 * 60_000L), presence[2].str("since"))
    }
}
