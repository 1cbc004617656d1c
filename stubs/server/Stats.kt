// The backend's stand-in (stubs/, not part of the app): GET /api/farm and GET /api/review/weekly,
// computed from the space's time entries, focus sessions and tasks; the farm's gaps also from the
// phone's uploaded usage.
package live.today.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import live.today.app.data.remote.CategoryMinutesDto
import live.today.app.data.remote.CoverageCellDto
import live.today.app.data.remote.CoverageGapDto
import live.today.app.data.remote.CoverageSpanDto
import live.today.app.data.remote.DayCoverageDto
import live.today.app.data.remote.FarmBlockDto
import live.today.app.data.remote.FarmDto
import live.today.app.data.remote.FarmTaskDto
import live.today.app.data.remote.TopAppDto
import live.today.app.data.remote.WeekCoverageDto
import live.today.app.data.remote.WeekStatsDto
import live.today.app.sync.bool
import live.today.app.sync.isNullish
import live.today.app.sync.isoMicro
import live.today.app.sync.parseWireMs
import live.today.app.sync.str

/** A tracked span: [start, end) in ms, rest or focus, on a task (or none). */
private class Span(val start: Long, val end: Long, val rest: Boolean, val taskId: String?)

private val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Every live entry of the space; an open one runs until [now]. */
private fun spans(s: Space, now: Long): List<Span> = s.rows.getValue("time_entries").values
    .filter { isNullish(it["deleted_at"]) }
    .mapNotNull { e ->
        val a = parseWireMs(str(e, "started_at")) ?: return@mapNotNull null
        val b = parseWireMs(str(e, "ended_at")) ?: now
        val task = str(e, "task_id")
        if (b <= a) null else Span(a, b, bool(e["rest"]) == true || (task != null && s.isRest(task)), task)
    }

/** One day cut into seconds: 0 untimed, 1 focus, 2 rest (focus wins where both ran). */
private class Day(s: Space, val date: LocalDate, val now: Long, all: List<Span>) {
    val zone: ZoneId = s.zone()
    val start: Long = date.atStartOfDay(zone).toInstant().toEpochMilli()
    val end: Long = date.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
    val len = ((end - start) / 1000).toInt()
    /** Seconds of the day already past. */
    val past = ((now.coerceIn(start, end) - start) / 1000).toInt()
    val spans = all.filter { it.start < end && it.end > start }
    val sec = ByteArray(len).also { a ->
        for (sp in spans.sortedBy { !it.rest }) {
            val from = ((maxOf(sp.start, start) - start) / 1000).toInt()
            val to = ((minOf(sp.end, end) - start + 999) / 1000).toInt().coerceAtMost(len)
            for (i in from until to) a[i] = if (sp.rest) 2 else 1
        }
    }
    val untimedAs = s.untimedAs()
    val restMode = untimedAs == "rest"

    fun count(k: Int, from: Int = 0, to: Int = past) = (from until to).count { sec[it].toInt() == k }

    fun hm(secOfDay: Int): String =
        if (secOfDay >= len) "24:00" else HM.format(Instant.ofEpochMilli(start + secOfDay * 1000L).atZone(zone))

    /** Untimed runs of the past part of the day, cut to the whole minutes inside them, ten minutes or longer. */
    fun untimedRuns(): List<IntRange> {
        val out = ArrayList<IntRange>()
        var i = 0
        while (i < past) {
            if (sec[i].toInt() != 0) { i++; continue }
            val j = (i until past).firstOrNull { sec[it].toInt() != 0 } ?: past
            val (a, b) = (i + 59) / 60 * 60 to j / 60 * 60
            if (b - a >= 600) out.add(a until b)
            i = j
        }
        return out
    }

    fun coverage(): DayCoverageDto {
        val work = count(1).toDouble()
        val rest = count(2).toDouble()
        val untimed = past - work - rest
        val slot = len / 48
        val cells = (0 until 48).map { c ->
            val a = c * slot
            val b = if (c == 47) len else a + slot
            if (a >= past) CoverageCellDto("future")
            else {
                val w = count(1, a, minOf(b, past)); val r = count(2, a, minOf(b, past)); val n = minOf(b, past) - a - w - r
                when {
                    w >= r && w >= n && w > 0 -> CoverageCellDto("work")
                    r >= n && r > 0 -> CoverageCellDto("rest")
                    restMode -> CoverageCellDto("auto", auto = true)
                    else -> CoverageCellDto("none")
                }
            }
        }
        val runs = untimedRuns()
        return DayCoverageDto(
            date = date.toString(), seconds = past.toDouble(), work = work,
            rest = if (restMode) rest + untimed else rest, unrecorded = if (restMode) 0.0 else untimed,
            restAuto = if (restMode) untimed else 0.0, cells = cells,
            gaps = runs.map { r ->
                CoverageGapDto(hm(r.first), hm(r.last + 1), (r.last + 1 - r.first) / 60,
                    isoMicro(start + r.first * 1000L), isoMicro(start + (r.last + 1) * 1000L))
            },
            untimedAs = untimedAs,
            autoRest = if (!restMode) emptyList() else runs.map { r ->
                CoverageSpanDto(hm(r.first), hm(r.last + 1), (r.last + 1 - r.first) / 60,
                    isoMicro(start + r.first * 1000L), isoMicro(start + (r.last + 1) * 1000L))
            },
        )
    }
}

/** GET /api/farm?date=: the day's half-hour blocks, its focus and rest seconds, the tasks worked on and its coverage. */
fun farm(s: Space, date: LocalDate, now: Long): FarmDto {
    val day = Day(s, date, now, spans(s, now))
    val slot = day.len / 48
    val blocks = (0 until 48).mapNotNull { c ->
        val a = day.start + c * slot * 1000L
        val b = if (c == 47) day.end else a + slot * 1000L
        // The span that covers most of the slot gives it its kind and task.
        val top = day.spans.maxByOrNull { minOf(it.end, b) - maxOf(it.start, a) }
            ?.takeIf { minOf(it.end, b) > maxOf(it.start, a) } ?: return@mapNotNull null
        FarmBlockDto(c, if (top.rest) "rest" else "red", top.taskId, s.task(top.taskId)?.let { str(it, "title") })
    }
    val own = HashMap<String, Double>()
    val first = HashMap<String, Long>()
    for (sp in day.spans.filter { !it.rest && it.taskId != null }) {
        val secs = (minOf(sp.end, day.end) - maxOf(sp.start, day.start)) / 1000.0
        own.merge(sp.taskId!!, secs, Double::plus)
        first.merge(sp.taskId, maxOf(sp.start, day.start), ::minOf)
    }
    fun node(id: String): FarmTaskDto? {
        val kids = s.tasks().filter { str(it, "parent_id") == id }.mapNotNull { str(it, "id")?.let(::node) }
        val secs = (own[id] ?: 0.0) + kids.sumOf { it.seconds }
        if (secs <= 0.0) return null
        val at = (listOfNotNull(first[id]) + kids.mapNotNull { k -> first[k.id] }).minOrNull()
        val t = s.task(id)
        return FarmTaskDto(id, str(t, "title") ?: "", str(t, "category"), secs,
            at?.let { HM.format(Instant.ofEpochMilli(it).atZone(day.zone)) } ?: "", kids)
    }
    val roots = own.keys.map { s.rootOf(it) }.distinct().mapNotNull(::node).sortedBy { it.firstAt }
    return FarmDto(
        date = date.toString(), blocks = blocks,
        restSeconds = day.count(2, 0, day.len).toDouble(), totalSeconds = day.count(1, 0, day.len).toDouble(),
        tasks = roots, coverage = day.coverage().let { c -> c.copy(gaps = c.gaps.map { phone(s, it) }) },
    )
}

/** [gap] with the minutes the phone was used in it and the apps used in it (minutes each, most first), from the space's uploaded usage. */
private fun phone(s: Space, gap: CoverageGapDto): CoverageGapDto {
    val a = parseWireMs(gap.startIso) ?: return gap
    val b = parseWireMs(gap.endIso) ?: return gap
    if (s.usage.isEmpty()) return gap
    /** The parts of [spans] inside the gap. */
    fun inGap(spans: JsonElement?) = (spans as? JsonArray).orEmpty().mapNotNull { sp ->
        val o = sp as? JsonObject
        val x = maxOf(a, parseWireMs(str(o, "start")) ?: return@mapNotNull null)
        val y = minOf(b, parseWireMs(str(o, "end")) ?: return@mapNotNull null)
        if (y > x) x to y else null
    }
    /** Whole minutes covered by [parts], overlaps counted once. */
    fun minutes(parts: List<Pair<Long, Long>>): Int {
        var end = Long.MIN_VALUE
        var ms = 0L
        for ((x, y) in parts.sortedBy { it.first }) if (y > end) { ms += y - maxOf(x, end); end = y }
        return (ms / 60_000).toInt()
    }
    val apps = s.usage.values.flatMap { (it["apps"] as? JsonArray).orEmpty() }.mapNotNull { it as? JsonObject }
    val top = apps.groupBy { str(it, "package") }.values
        .map { TopAppDto(str(it.first(), "label") ?: "", minutes(it.flatMap { app -> inGap(app["spans"]) })) }
        .filter { it.minutes > 0 }.sortedWith(compareByDescending<TopAppDto> { it.minutes }.thenBy { it.app })
    val used = s.usage.values.flatMap { inGap(it["inUse"]) } + apps.flatMap { inGap(it["spans"]) }
    return gap.copy(phoneMinutes = minutes(used), topApps = top)
}

/** GET /api/review/weekly?week=: the week's completed tasks, focus and rest minutes, sessions, minutes by category, coverage. */
fun weekly(s: Space, monday: LocalDate, now: Long): WeekStatsDto {
    val all = spans(s, now)
    val zone = s.zone()
    val from = monday.atStartOfDay(zone).toInstant().toEpochMilli()
    val to = monday.plusDays(7).atStartOfDay(zone).toInstant().toEpochMilli()
    fun inWeek(iso: String?) = parseWireMs(iso)?.let { it in from until to } == true
    val days = (0L until 7L).map { monday.plusDays(it) }.filter { it <= s.dateOf(now) }.map { Day(s, it, now, all) }
    val byCat = HashMap<String, Long>()
    for (sp in all.filter { !it.rest && it.taskId != null }) {
        val secs = (minOf(sp.end, to) - maxOf(sp.start, from)) / 1000
        if (secs <= 0) continue
        val cat = str(s.task(sp.taskId), "category") ?: str(s.task(s.rootOf(sp.taskId!!)), "category") ?: continue
        byCat.merge(cat, secs, Long::plus)
    }
    val covs = days.map { it.coverage() }
    val total = DayCoverageDto(
        seconds = covs.sumOf { it.seconds }, work = covs.sumOf { it.work }, rest = covs.sumOf { it.rest },
        unrecorded = covs.sumOf { it.unrecorded }, restAuto = covs.sumOf { it.restAuto }, untimedAs = s.untimedAs(),
    )
    return WeekStatsDto(
        weekStart = monday.toString(),
        completed = s.tasks().count {
            isNullish(it["deleted_at"]) && isNullish(it["recurrence"]) && str(it, "status") == "done" && inWeek(str(it, "completed_at"))
        },
        focusedMinutes = (days.sumOf { it.count(1, 0, it.len) } / 60),
        restMinutes = (days.sumOf { it.count(2, 0, it.len) } / 60),
        sessions = s.rows.getValue("focus_sessions").values.count { isNullish(it["deleted_at"]) && inWeek(str(it, "started_at")) },
        byCategory = byCat.entries.sortedByDescending { it.value }.map { CategoryMinutesDto(it.key, (it.value / 60).toInt()) },
        coverage = WeekCoverageDto(total, covs, s.untimedAs()),
    )
}
