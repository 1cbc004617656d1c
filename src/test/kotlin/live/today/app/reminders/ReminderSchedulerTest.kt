/*
 * Checks that reminders become AlarmManager alarms and that a fired alarm claims and shows its
 * prompt. The first test syncs a replica from a scripted /api/sync patch and lets AndroidSyncHooks
 * schedule the alarms. The second test calls ReminderScheduler.sync directly with successive
 * plans. Both read the shadow AlarmManager back, keyed by the last path segment of each alarm
 * intent's data.
 */
package live.today.app.reminders

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import java.time.Instant
import kotlinx.coroutines.runBlocking
import live.today.app.LocalServer
import live.today.app.app
import live.today.app.data.Credentials
import live.today.app.eventually
import live.today.app.newStore
import live.today.app.prompts.PromptFlow
import live.today.app.prompts.PromptNotifier
import live.today.app.prompts.PromptRuntime
import live.today.app.row
import live.today.app.sync.ReminderAlarm
import live.today.app.sync.SyncRepository
import live.today.app.taskRow
import live.today.app.work.AndroidSyncHooks
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm

@RunWith(RobolectricTestRunner::class)
class ReminderSchedulerTest {
    private val server = LocalServer()
    /**
     * Real wall time: every plan below is set relative to it, and entries before it, like "old" at
     * now - 1, are dropped.
     */
    private val now = System.currentTimeMillis()
    private val am = app().getSystemService(AlarmManager::class.java)!!

    @After fun stop() {
        PromptRuntime.reset()
        server.close()
    }

    private fun alarms(): List<ScheduledAlarm> = shadowOf(am).scheduledAlarms
    private fun ScheduledAlarm.intent(): Intent = shadowOf(operation).savedIntent
    private fun byId() = alarms().associate { it.intent().data!!.lastPathSegment!! to it.triggerAtMs }
    private fun iso(ms: Long) = Instant.ofEpochMilli(ms).toString()

    @Test
    fun `the replica's coming reminders become alarms on the local clock that fire their prompt`() = runBlocking {
        val hour = 3_600_000L
        // serverNow is five seconds ahead, which gives the store a server offset. rem1 is an hour
        // on, rem2 already past, rem3 past but snoozed two hours on, rem4 done and rem5 deleted,
        // so only rem1 and rem3 should become alarms.
        server.script(
            "/api/sync",
            LocalServer.Reply(body = """{"cursor":1,"serverNow":"${iso(now + 5_000)}","patch":[
                ${taskRow("t", "title" to "Dentist")},
                ${row("reminders", "id" to "rem1", "task_id" to "t", "fire_at" to iso(now + hour), "status" to "scheduled", "body" to "", "detail" to "Bring the card", "kind" to "due")},
                ${row("reminders", "id" to "rem2", "fire_at" to iso(now - 60_000), "status" to "scheduled", "body" to "Past")},
                ${row("reminders", "id" to "rem3", "fire_at" to iso(now - 600_000), "snoozed_until" to iso(now + 2 * hour), "status" to "scheduled", "body" to "Snoozed")},
                ${row("reminders", "id" to "rem4", "fire_at" to iso(now + hour), "status" to "done", "body" to "Done")},
                ${row("reminders", "id" to "rem5", "fire_at" to iso(now + hour), "status" to "scheduled", "deleted_at" to iso(now), "body" to "Gone")}]}"""),
            LocalServer.Reply(body = """{"cursor":1}"""),
        )
        val repo = SyncRepository(server.url, "tok", newStore(), hooks = AndroidSyncHooks(app()), sseEnabled = false)
        eventually { byId().size == 2 }
        val offset = repo.store.meta().serverOffsetMs
        // Each trigger is the reminder's server time minus the stored offset, so alarms fire on
        // the local clock. rem3 fires at its snoozed_until, not its fire_at.
        assertEquals(mapOf("rem1" to now + hour - offset, "rem3" to now + 2 * hour - offset), byId())
        repo.close()

        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        PromptRuntime.credentials = { Credentials(server.url, "tok") }
        // The alarm's saved intent goes to the receiver as a delivered alarm would. Joining
        // PromptFlow.last waits until the claim and the notification are done.
        val fired = alarms().single { it.intent().data!!.lastPathSegment == "rem1" }.intent()
        ReminderReceiver().onReceive(app(), fired)
        PromptFlow.last!!.join()
        // The claim body carries only the reminder id.
        assertEquals(listOf("""{"id":"rem1"}"""), server.calls("/api/prompts/claim").map { it.body })
        val n = shadowOf(app().getSystemService(NotificationManager::class.java)).getNotification(PromptNotifier.TAG, "rem1".hashCode())
        // The body is empty, so the title comes from the task's title and the text from the
        // reminder's detail.
        assertEquals("Dentist" to "Bring the card", n.extras.getString(Notification.EXTRA_TITLE) to n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString())
    }

    @Test
    fun `a new plan moves changed alarms, drops past and removed ones, and a reboot brings them back`() {
        val ctx = app()
        val a = ReminderAlarm("a", now + 60_000, "A")
        val b = ReminderAlarm("b", now + 120_000, "B", title = "Bee", taskId = "t")
        // a is listed twice, at 60 s and 90 s, and is scheduled at 60 s; old lies in the past and
        // is left out.
        ReminderScheduler.sync(ctx, listOf(b, a, a.copy(atMs = now + 90_000), ReminderAlarm("old", now - 1, "Old")))
        assertEquals(mapOf("a" to now + 60_000, "b" to now + 120_000), byId())

        // The new plan moves b to 180 s. The plan after it leaves a out, and that cancels a's
        // alarm.
        ReminderScheduler.sync(ctx, listOf(a, b.copy(atMs = now + 180_000)))
        assertEquals(mapOf("a" to now + 60_000, "b" to now + 180_000), byId())
        ReminderScheduler.sync(ctx, listOf(b.copy(atMs = now + 180_000)))
        assertEquals(setOf("b"), byId().keys)

        // All alarms are cleared, then a boot broadcast is replayed, and b comes back at 180 s.
        // Its intent decodes to b with atMs 0, so the intent round-trips the alarm's fields but
        // not its time.
        alarms().forEach { am.cancel(it.operation!!) }
        ReminderReceiver().onReceive(ctx, Intent(Intent.ACTION_BOOT_COMPLETED))
        val back = alarms().single()
        assertEquals(now + 180_000, back.triggerAtMs)
        assertEquals(b.copy(atMs = 0), ReminderScheduler.alarmOf(back.intent()))

        // MAX_ALARMS + 1 future alarms a second apart. Only MAX_ALARMS are scheduled, and the
        // latest one is left out.
        ReminderScheduler.sync(ctx, List(ReminderScheduler.MAX_ALARMS + 1) { ReminderAlarm("n$it", now + 1_000L * (it + 1), "N") })
        assertEquals(ReminderScheduler.MAX_ALARMS, alarms().size)
        assertEquals(null, byId()["n${ReminderScheduler.MAX_ALARMS}"])
        ReminderScheduler.cancelAll(ctx)
        assertEquals(0, alarms().size)
    }
}
