@file:JvmName("UsageReplayKt")

package live.today.app.usage

import java.time.LocalDate
import java.time.ZoneId

/** Replays [events] over [date]'s local day in [zone], cut off at [now], into that day's
 *  per-app list (most used first), in-use spans and whether any event fell inside the day. */
fun phoneDay(
    events: List<UsageEvent>,
    date: LocalDate,
    zone: ZoneId,
    now: Long,
    label: (String) -> String = { it },
): PhoneDay {
    fun edge(d: LocalDate) = d.atStartOfDay(zone).toInstant().toEpochMilli()
    val dayStart = edge(date)
    // Today's window ends at now. A now before dayStart makes an empty window, and the replay
    // returns nothing.
    val dayEnd = minOf(now, edge(date.plusDays(1)))
    val replay = UsageReplay.day(events, dayStart, dayEnd)
    val apps = replay.apps.map { (pkg, d) -> AppUsage(pkg, label(pkg), d.millis, d.opens, d.firstUsed, d.lastUsed, d.spans) }
        .sortedWith(compareByDescending<AppUsage> { it.millis }.thenBy { it.packageName })
    return PhoneDay(
        date, apps, replay.inUse, replay.screenKnown,
        events.any { it.at >= dayStart && it.at < dayEnd },
    )
}
