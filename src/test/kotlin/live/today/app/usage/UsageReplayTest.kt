/*
 * Tests phoneDay, which replays a list of UsageEvent into one day's AppUsage entries and in-use
 * intervals without touching Android. The date and zone are fixed, so m(minutes) gives exact epoch
 * millis from that local midnight, and negative minutes fall on the day before.
 */
package live.today.app.usage

import java.time.LocalDate
import java.time.ZoneId
import live.today.app.usage.UsageKind.LOCKED
import live.today.app.usage.UsageKind.PAUSED
import live.today.app.usage.UsageKind.RESUMED
import live.today.app.usage.UsageKind.SCREEN_OFF
import live.today.app.usage.UsageKind.SCREEN_ON
import live.today.app.usage.UsageKind.STARTUP
import live.today.app.usage.UsageKind.STOPPED
import org.junit.Assert.assertEquals
import org.junit.Test

/** The usage page's day: Android usage events replayed into per-app time and in-use spans (pure). */
class UsageReplayTest {
    private val zone = ZoneId.of("Europe/Berlin")
    private val date = LocalDate.parse("2025-03-12")
    private val midnight = date.atStartOfDay(zone).toInstant().toEpochMilli()
    private fun m(minutes: Int) = midnight + minutes * 60_000L
    private fun ev(minutes: Int, kind: UsageKind, pkg: String = "", cls: String = "main", plusMs: Long = 0) =
        UsageEvent(m(minutes) + plusMs, kind, pkg, cls)

    @Test
    fun `apps count while one of their activities is resumed and the screen is on, cut at midnight, boot and now`() {
        val events = listOf(
            ev(-60, SCREEN_ON), ev(-10, RESUMED, "chat"), ev(20, PAUSED, "chat"),
            ev(60, RESUMED, "maps", "A"), ev(61, RESUMED, "maps", "B"), ev(65, PAUSED, "maps", "A"), ev(70, PAUSED, "maps", "B"),
            ev(120, RESUMED, "chat"), ev(130, STOPPED, "chat"), ev(130, RESUMED, "chat", plusMs = 500), ev(140, PAUSED, "chat"),
            ev(180, RESUMED, "video"), ev(195, SCREEN_OFF), ev(210, SCREEN_ON), ev(220, PAUSED, "video"),
            ev(240, RESUMED, "game"), ev(245, LOCKED), ev(360, STARTUP), ev(500, RESUMED, "late"),
        )
        // The expected minutes trace as follows. chat is 0–20 once cut at midnight, plus 120–140,
        // so the STOPPED at 130 and the resume 500 ms later take nothing; otherwise the floor
        // would give 39. maps is A and B overlapping over 60–70, video is 180–195 plus 210–220
        // around the screen-off, and game is 240–245, ended by LOCKED. late, resumed at 500, comes
        // after now=480.
        val day = phoneDay(events, date, zone, now = m(480), label = { it.uppercase() })
        assertEquals(
            listOf("chat" to 40, "video" to 25, "maps" to 10, "game" to 5),
            day.apps.map { it.packageName to (it.millis / 60_000).toInt() },
        )
        val chat = day.apps.first()
        assertEquals(listOf<Any?>("CHAT", 2, m(0), m(140)), listOf(chat.label, chat.opens, chat.firstUsed, chat.lastUsed))
        // In-use time begins at midnight, not at the SCREEN_ON at -60, and the screen-off and the
        // lock each end an interval.
        assertEquals(listOf(Interval(m(0), m(195)), Interval(m(210), m(245))), day.inUse)
        assertEquals(true to true, day.screenKnown to day.hadEvents)
    }

    @Test
    fun `without screen edges the screen counts as on and no in-use time is claimed`() {
        val events = listOf(ev(10, RESUMED, "chat"), ev(25, PAUSED, "chat"), ev(30, RESUMED, "chat"))
        val day = phoneDay(events, date, zone, now = m(40))
        // The span left open at 30 is closed at now, which is 40.
        assertEquals(listOf(Interval(m(10), m(25)), Interval(m(30), m(40))), day.apps.single().spans)
        assertEquals(emptyList<Interval>() to false, day.inUse to day.screenKnown)

        // Every event falls after the day before ends, so that day has no apps and hadEvents is
        // false.
        val yesterday = phoneDay(events, date.minusDays(1), zone, now = m(40))
        assertEquals(emptyList<AppUsage>() to false, yesterday.apps to yesterday.hadEvents)
        assertEquals(emptyList<AppUsage>(), phoneDay(events, date.plusDays(1), zone, now = m(40)).apps)
    }
}
