/*
 * Tests the usage upload end to end. A UsageViewModel's switch schedules the unique works
 * "today.usage.now" and "today.usage.hourly", which WorkManager runs against StandIn. What the
 * server logs is read back by date, and the uploaded day then appears in the farm's gap for
 * yesterday. The UsageStatsManager shadow is filled first with three uses from yesterday and one
 * from today, then the switch is turned on twice and the server is stopped.
 */
package live.today.app.work

import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import java.time.ZoneId
import live.today.app.app
import live.today.app.eventually
import live.today.app.online
import live.today.app.ui.StandIn
import live.today.app.ui.farm.FarmViewModel
import live.today.app.ui.stdout
import live.today.app.ui.usage.UsageViewModel
import live.today.app.usage.UploadPlan
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

/** The usage upload the usage page's switch schedules, run by WorkManager against the stand-in, and the farm's gaps it fills. */
@RunWith(RobolectricTestRunner::class)
class UsageUploadTest {
    private val st = StandIn()
    private val prefs = st.container.prefs
    private val page = UsageViewModel(st.container.usage, st.container.usageUpload)

    @After fun stop() = st.close()

    private fun work(name: String) = WorkManager.getInstance(app()).getWorkInfosForUniqueWork(name).get().single()

    /** The page's switch turned on, both uploads it schedules (now and the hourly one's first) let run; what the stand-in logged. */
    private fun switchOn(): String = stdout {
        // Turning the switch off first makes the next on a fresh switch-on, even when the upload
        // is already on.
        page.setUpload(false)
        page.setUpload(true)
        eventually<Boolean> {
            online()
            val hourly = work("today.usage.hourly")
            work("today.usage.now").state == WorkInfo.State.SUCCEEDED &&
                hourly.state == WorkInfo.State.ENQUEUED && hourly.nextScheduleTimeMillis > System.currentTimeMillis() + 30 * 60_000
        }
    }

    /** The dates of each upload the stand-in took, as it logged them. */
    private fun uploads(log: String) = Regex("usage from .*: (.*)").findAll(log).map { it.groupValues[1] }.toSet()

    /**
     * The last n dates, oldest first and joined with ", "; for n=2, that is yesterday and then
     * today.
     */
    private fun days(n: Int) = (n - 1 downTo 0).joinToString { st.today.minusDays(it.toLong()).toString() }

    @Test
    fun `switched on, the phone's days reach the stand-in and name their apps in the farm's gaps, the next soon after only the recent ones, and an unreachable server is retried`() {
        val yesterday = st.today.minusDays(1)
        val now = System.currentTimeMillis()
        shadowOf(app().getSystemService(UsageStatsManager::class.java)).apply {
            // Each use is a RESUMED event at from and a PAUSED event at to, on class "Main".
            fun use(pkg: String, from: Long, to: Long) = listOf(from to Event.ACTIVITY_RESUMED, to to Event.ACTIVITY_PAUSED).forEach { (at, type) ->
                addEvent(EventBuilder.buildEvent().setTimeStamp(at).setPackage(pkg).setClass("Main").setEventType(type).build())
            }
            fun at(h: Int, m: Int) = yesterday.atTime(h, m).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
            use("com.chat", at(9, 0), at(9, 40))
            use("com.maps", at(10, 0), at(10, 25))
            use("com.chat", at(11, 0), at(11, 5))
            // The last minute of today's use, cut at today's midnight when the test runs just
            // after it.
            use("com.chat", maxOf(now - 60_000, st.today.atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()), now)
        }

        // The first upload sends UploadPlan.DAYS days, ending today.
        assertEquals(days(UploadPlan.DAYS), uploads(switchOn()).first())
        page.reload()
        assertEquals(prefs.lastUsageUpload!!, page.ui.value.lastUpload)
        val farm = FarmViewModel(st.repo, st.container.clock).also { st.watch(it.ui); it.prev() }
        val gap = eventually { farm.ui.value.stat.value?.takeIf { it.date == yesterday }?.coverage?.gaps?.singleOrNull() }
        // Yesterday's 70 minutes are chat's 40 + 5 = 45 and maps' 25, listed largest first.
        assertEquals(70 to listOf("com.chat" to 45, "com.maps" to 25), gap.phoneMinutes to gap.topApps)

        val full = prefs.lastFullUsageUpload
        // The next switch-on sends only the UploadPlan.RECENT most recent days and leaves
        // lastFullUsageUpload unchanged.
        assertEquals(setOf(days(UploadPlan.RECENT)), uploads(switchOn()))
        assertEquals(full, prefs.lastFullUsageUpload)

        st.stub.stop()
        page.setUpload(false)
        page.setUpload(true)
        // With the server stopped, the immediate upload fails once and is put back to ENQUEUED.
        eventually { online(); work("today.usage.now").let { it.state == WorkInfo.State.ENQUEUED && it.runAttemptCount == 1 } }
    }
}
