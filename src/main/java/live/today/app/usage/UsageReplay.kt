@file:JvmName("UsageReplayKt")

package live.today.app.usage

import java.time.LocalDate
import java.time.ZoneId

/**
 * The pure day replay: delivered [UsageEvent]s → per-package foreground [AppDay], plus the
 * in-use span series that falls out of the same walk. It always knows which activities are
 * resumed — `RESUMED` goes up, `PAUSED`/`STOPPED` come down — and lets a package count only
 * while one of its activities is resumed and the screen is on.
 *
 * When the events carry screen edges ([UsageKind.SCREEN_ON]/[UsageKind.SCREEN_OFF]), the
 * screen state follows them, and the in-use span ([DayReplay.inUse]) runs while the screen is
 * on and the keyguard is down. Lock state doesn't gate the per-app timers, only the in-use span.
 * Without screen edges the screen counts as on, so the timers follow resumed activities alone,
 * and no in-use span is reported.
 *
 * [UsageKind.STARTUP]/[UsageKind.SHUTDOWN] forget every resumed activity and turn the screen
 * off: SHUTDOWN settles open timers at its own stamp, STARTUP at the stamp of the event before
 * it, where it also closes the in-use span.
 *
 * Pure — no Android dependencies, [Interval]/[AppDay] exchanged with callers.
 */
internal object UsageReplay {
    /** Intervals separated by less than this count as one. */
    const val JOIN_MS = 1_000L

    /** Replays [events] over one day's window `[dayStart, dayEnd)` — pass a viewed past day's end,
     *  or the day-so-far's "now". See the class docs for the rules. */
    fun day(events: List<UsageEvent>, dayStart: Long, dayEnd: Long): DayReplay {
        // An empty or inverted window, such as a "now" before the day's start, yields no apps, no
        // in-use spans and screenKnown false.
        if (dayEnd <= dayStart) return DayReplay(emptyMap(), emptyList(), false)
        // Events before dayStart are kept so that activities resumed earlier carry into the day,
        // and add() clips their spans. The sort is stable, so same-stamp events keep their
        // delivery order.
        val whole = events.filter { it.at < dayEnd }.sortedBy { it.at }
        return Run(dayStart, dayEnd, whole).go()
    }

    /** Sorts [list] by start and merges intervals closer than [JOIN_MS] to each other. */
    fun join(list: List<Interval>): List<Interval> {
        val sorted = list.sortedBy { it.start }
        val out = ArrayList<Interval>()
        for (next in sorted) {
            val last = out.lastOrNull()
            // A negative gap (an overlap) also merges, and maxOf stops a contained interval from
            // shrinking the end. Example: [0, 5000] then [5800, 9000] join into [0, 9000].
            if (last != null && next.start - last.end < JOIN_MS) {
                out[out.lastIndex] = Interval(last.start, maxOf(last.end, next.end))
            } else {
                out.add(next)
            }
        }
        return out
    }

    private class Run(val dayStart: Long, val dayEnd: Long, val events: List<UsageEvent>) {
        private val screenEvents = events.filter { it.kind == UsageKind.SCREEN_ON || it.kind == UsageKind.SCREEN_OFF }

        // With any screen edges in the stream the in-use span is tracked; without, the screen
        // only goes off at STARTUP/SHUTDOWN.
        private val screenKnown = screenEvents.isNotEmpty()

        private var screen: Boolean
        private var locked: Boolean
        init {
            // Before the first screen edge the screen counts as on, unless that edge is SCREEN_ON.
            screen = screenEvents.isEmpty() || screenEvents.first().kind == UsageKind.SCREEN_OFF
            // Before the first lock edge the keyguard counts as down, unless that edge is UNLOCKED.
            locked = events.firstOrNull { k -> k.kind == UsageKind.LOCKED || k.kind == UsageKind.UNLOCKED }?.kind == UsageKind.UNLOCKED
        }

        /**
         * Resumed classes per package, so one class pausing leaves the package counting while
         * another is still resumed.
         */
        private val resumed = HashMap<String, HashSet<String>>()
        private val openAt = HashMap<String, Long>()
        private val spans = HashMap<String, MutableList<Interval>>()
        /**
         * If the stream opens with the screen on and unlocked, the span starts at the first event,
         * and add() clips it to dayStart.
         */
        private var inUseAt: Long? = if (screenKnown && screen && !locked) events.firstOrNull()?.at else null
        private val inUse = ArrayList<Interval>()
        /**
         * Seeded with the first stamp, so a STARTUP as the very first event closes at its own
         * stamp.
         */
        private var last = events.firstOrNull()?.at ?: dayStart

        fun go(): DayReplay {
            for (e in events) {
                when (e.kind) {
                    UsageKind.RESUMED -> {
                        resumed.getOrPut(e.pkg) { HashSet() }.add(e.cls)
                        refresh(e.pkg, e.at)
                    }
                    UsageKind.PAUSED, UsageKind.STOPPED -> {
                        resumed[e.pkg]?.remove(e.cls)
                        refresh(e.pkg, e.at)
                    }
                    UsageKind.SCREEN_ON -> {
                        screen = true
                        // Every package with a resumed activity may start its timer now.
                        for (pkg in resumed.keys.toList()) refresh(pkg, e.at)
                    }
                    UsageKind.SCREEN_OFF -> {
                        screen = false
                        for (pkg in openAt.keys.toList()) refresh(pkg, e.at)
                    }
                    UsageKind.LOCKED -> locked = true
                    UsageKind.UNLOCKED -> locked = false
                    // Boot: nothing resumed carries over; open timers and the in-use span close
                    // at the stamp of the last event before the boot.
                    UsageKind.STARTUP -> {
                        // Clearing resumed and the screen first makes the refresh below close
                        // timers rather than keep them open.
                        resumed.clear()
                        screen = false
                        for (pkg in openAt.keys.toList()) refresh(pkg, last)
                        closeInUse(last)
                    }
                    // Shutdown: settle every open timer at the shutdown stamp; refreshInUse below
                    // closes the in-use span.
                    UsageKind.SHUTDOWN -> {
                        resumed.clear()
                        screen = false
                        for (pkg in openAt.keys.toList()) refresh(pkg, e.at)
                    }
                }
                // Runs after the kind's own handling, so the span follows the state this event
                // left. After STARTUP it is already closed at the earlier stamp.
                refreshInUse(e.at)
                // Updated only after the event is handled, so STARTUP reads the stamp of the event
                // before it.
                last = e.at
            }
            // Anything still open or in use at the window's end is cut off here.
            for ((pkg, start) in openAt) add(spans.getOrPut(pkg) { mutableListOf() }, start, dayEnd)
            openAt.clear()
            inUseAt?.let { add(inUse, it, dayEnd) }
            inUseAt = null
            val apps = spans.mapNotNull { (pkg, s) ->
                val joined = join(s)
                // A package whose spans all clipped to nothing is dropped.
                if (joined.isEmpty()) null else pkg to AppDay(joined)
            }.toMap()
            return DayReplay(apps, if (screenKnown) join(inUse) else emptyList(), screenKnown)
        }

        /** Opens [pkg]'s timer while the screen is on and one of its activities is resumed;
         *  otherwise settles any open timer at [at]. */
        private fun refresh(pkg: String, at: Long) {
            val expectOn = screen && !resumed[pkg].isNullOrEmpty()
            // putIfAbsent keeps the first start, so a repeated RESUMED or SCREEN_ON doesn't
            // restart a running timer.
            if (expectOn) openAt.putIfAbsent(pkg, at) else openAt.remove(pkg)?.let {
                add(spans.getOrPut(pkg) { mutableListOf() }, it, at)
            }
        }

        private fun refreshInUse(at: Long) {
            if (screenKnown && screen && !locked) { if (inUseAt == null) inUseAt = at } else closeInUse(at)
        }

        private fun closeInUse(at: Long) {
            inUseAt?.let { add(inUse, it, at) }
            inUseAt = null
        }

        private fun add(into: MutableList<Interval>, start: Long, end: Long) {
            // Clips to the window and drops empty results. Example: start dayStart - 5000 and end
            // dayStart + 3000 give [dayStart, dayStart + 3000].
            val s = maxOf(start, dayStart)
            val e = minOf(end, dayEnd)
            if (e > s) into.add(Interval(s, e))
        }
    }
}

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
