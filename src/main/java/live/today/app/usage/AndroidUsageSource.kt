package live.today.app.usage

import android.app.ActivityManager
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The device's own usage: events from [UsageStatsManager], readable once usage access is granted. */
class AndroidUsageSource(private val context: Context) : UsageSource {
    private val stats = context.getSystemService(UsageStatsManager::class.java)

    override fun hasAccess(): Boolean {
        val ops = context.getSystemService(AppOpsManager::class.java) ?: return false
        val mode = if (Build.VERSION.SDK_INT >= 29) {
            ops.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        } else {
            @Suppress("DEPRECATION")
            ops.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.packageName)
        }
        return mode == AppOpsManager.MODE_ALLOWED
    }

    override suspend fun today(): List<AppUsage> = day().apps

    /** The in-use total is known only when the events carried screen edges. */
    override suspend fun snapshot(): UsageToday {
        val day = day()
        return UsageToday(day.apps, if (day.screenKnown) day.inUseMillis else null)
    }

    /** Today so far. */
    private suspend fun day(): PhoneDay = days(1, System.currentTimeMillis()).single()

    /** The [count] local days up to [now]'s, oldest first, replayed from events that start
     *  [PhoneUse.LOOKBACK_MS] before the first midnight so that apps already in front at midnight
     *  count from it. */
    suspend fun days(count: Int, now: Long): List<PhoneDay> = withContext(Dispatchers.IO) {
        val zone = ZoneId.systemDefault()
        val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
        val dates = (count - 1 downTo 0).map { today.minusDays(it.toLong()) }
        val events = events(dates.first().atStartOfDay(zone).toInstant().toEpochMilli() - PhoneUse.LOOKBACK_MS, now)
        dates.map { phoneDay(events, it, zone, now, ::label) }
    }

    /** The screen and keyguard edges in `[from, to]`. */
    internal fun useEdges(from: Long, to: Long): List<UseEdge> = events(from, to).mapNotNull { e ->
        when (e.kind) {
            UsageKind.SCREEN_ON -> UseKind.SCREEN_ON
            UsageKind.SCREEN_OFF -> UseKind.SCREEN_OFF
            UsageKind.LOCKED -> UseKind.LOCKED
            UsageKind.UNLOCKED -> UseKind.UNLOCKED
            else -> null
        }?.let { UseEdge(e.at, it) }
    }

    /** The events of the kinds the replay knows, in delivery order; none without usage access. */
    private fun events(from: Long, to: Long): List<UsageEvent> {
        val out = ArrayList<UsageEvent>()
        val events = stats?.queryEvents(from, to) ?: return out
        val e = UsageEvents.Event()
        while (events.hasNextEvent()) {
            events.getNextEvent(e)
            val kind = kindOf(e.eventType) ?: continue
            out += UsageEvent(e.timeStamp, kind, e.packageName ?: "", e.className ?: "")
        }
        return out
    }

    /** The app's name as the launcher shows it, or the package name when it can't be read. */
    private fun label(pkg: String): String = try {
        val pm = context.packageManager
        pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: PackageManager.NameNotFoundException) {
        pkg
    }

    companion object {
        /** Whether the user has restricted this app's background work (API 28+). */
        fun backgroundRestricted(context: Context): Boolean =
            Build.VERSION.SDK_INT >= 28 &&
                context.getSystemService(ActivityManager::class.java)?.isBackgroundRestricted == true

        private fun kindOf(type: Int): UsageKind? = when (type) {
            UsageEvents.Event.ACTIVITY_RESUMED -> UsageKind.RESUMED
            UsageEvents.Event.ACTIVITY_PAUSED -> UsageKind.PAUSED
            UsageEvents.Event.ACTIVITY_STOPPED -> UsageKind.STOPPED
            UsageEvents.Event.SCREEN_INTERACTIVE -> UsageKind.SCREEN_ON
            UsageEvents.Event.SCREEN_NON_INTERACTIVE -> UsageKind.SCREEN_OFF
            UsageEvents.Event.KEYGUARD_SHOWN -> UsageKind.LOCKED
            UsageEvents.Event.KEYGUARD_HIDDEN -> UsageKind.UNLOCKED
            UsageEvents.Event.DEVICE_SHUTDOWN -> UsageKind.SHUTDOWN
            UsageEvents.Event.DEVICE_STARTUP -> UsageKind.STARTUP
            else -> null
        }
    }
}
