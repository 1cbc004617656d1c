/*
 * Tests UsageViewModel over the container's usage source and upload switch, with Robolectric
 * shadows standing behind each system service. Usage events come from a shadowed UsageStatsManager
 * and usage access from a shadowed AppOpsManager. The upload schedule is read from WorkManager,
 * and background restriction comes from a shadowed ActivityManager. reload() rereads access, apps
 * and restriction into ui, while setUpload changes ui at once. Activities launched by
 * openBatterySettings are read back one by one through started().
 */
package live.today.app.ui.usage

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents.Event
import android.app.usage.UsageStatsManager
import android.content.Intent
import android.os.Process
import android.provider.Settings
import androidx.work.WorkInfo
import androidx.work.WorkManager
import live.today.app.app
import live.today.app.eventually
import live.today.app.ui.StandIn
import live.today.app.ui.onlyScreenFor
import live.today.app.ui.started
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager

/** The usage page's model as MainRoute builds it over the signed-in container's usage source and upload switch. */
@RunWith(RobolectricTestRunner::class)
class UsageViewModelTest {
    private val st = StandIn()

    @After fun stop() = st.close()

    /**
     * Each call builds a fresh model, so a page sees the shadows as they stand when it reloads.
     */
    private fun usage() = UsageViewModel(st.container.usage, st.container.usageUpload)

    /**
     * now is read once, so event times are fixed offsets from the test's start.
     */
    private val now = System.currentTimeMillis()

    private fun event(agoMs: Long, type: Int) = ShadowUsageStatsManager.EventBuilder.buildEvent()
        .setTimeStamp(now - agoMs).setPackage("com.chat").setClass("Main").setEventType(type).build()

    @Test
    fun `the day's apps show once usage access is granted, without it nothing is read`() {
        shadowOf(app().getSystemService(UsageStatsManager::class.java)).apply {
            // Resumed 150 s ago and paused 60 s ago gives com.chat 90,000 ms in the foreground,
            // the total checked below.
            addEvent(event(150_000, Event.ACTIVITY_RESUMED))
            addEvent(event(60_000, Event.ACTIVITY_PAUSED))
        }
        fun access(mode: Int) = shadowOf(app().getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().packageName, mode)
        // Without usage access, reload leaves access false and apps null: no events are read.
        access(AppOpsManager.MODE_IGNORED)
        val page = usage()
        page.reload()
        assertFalse(page.ui.value.access)
        assertNull(page.ui.value.apps)

        access(AppOpsManager.MODE_ALLOWED)
        page.reload()
        val chat = eventually { page.ui.value.apps?.singleOrNull() }
        // The label reads com.chat, the same as the package name.
        assertEquals(listOf("com.chat", "com.chat", 90_000L), listOf(chat.packageName, chat.label, chat.millis))
        // no screen edges among the events: no in-use total is claimed
        assertNull(page.ui.value.inUseMillis)
    }

    @Test
    fun `the upload switch schedules the hourly upload, and a background restriction leads to battery settings`() {
        val page = usage()
        assertEquals(false, page.ui.value.upload)
        page.setUpload(true)
        assertEquals(true, page.ui.value.upload)
        // Reads the states of the unique work named today.usage.hourly.
        val hourly = { WorkManager.getInstance(app()).getWorkInfosForUniqueWork("today.usage.hourly").get().map { it.state } }
        assertEquals(listOf(WorkInfo.State.ENQUEUED), hourly())
        page.setUpload(false)
        // Switching off turns the unique work's state to CANCELLED.
        assertEquals(false to listOf(WorkInfo.State.CANCELLED), page.ui.value.upload to hourly())

        shadowOf(app().getSystemService(ActivityManager::class.java)).setBackgroundRestricted(true)
        page.reload()
        // The restriction is only seen after reload.
        assertEquals(true, page.ui.value.restricted)
        page.openBatterySettings()
        val opened = started()!!
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, opened.action)
        // FLAG_ACTIVITY_NEW_TASK must be set on the launch.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
        // Only one activity was started.
        assertNull(started())
        // where that list can't open, the settings root does
        onlyScreenFor(Settings.ACTION_SETTINGS)
        page.openBatterySettings()
        // With the battery list unavailable, the same call opens the settings root.
        assertEquals(Settings.ACTION_SETTINGS, started()?.action)
    }
}
