package live.today.app.data.remote

import java.time.LocalDate
import kotlin.math.abs
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import live.today.app.core.fromByday
import live.today.app.core.toByday
import live.today.app.data.CoverageCell
import live.today.app.data.DayCoverage
import live.today.app.data.DayShares
import live.today.app.data.Device
import live.today.app.data.DeviceKind
import live.today.app.data.FarmCell
import live.today.app.data.FarmDay
import live.today.app.data.FarmTask
import live.today.app.data.Gap
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.LivePhase
import live.today.app.data.RepeatRule
import live.today.app.data.ReviewText
import live.today.app.data.Shares
import live.today.app.data.Task
import live.today.app.data.TaskRef
import live.today.app.data.TaskStatus
import live.today.app.data.Timers
import live.today.app.data.Unclassified
import live.today.app.data.WeekCoverage
import live.today.app.data.WeekReview
import live.today.app.data.WeekStats
import live.today.app.sync.parseWireMs

/** Decoder for the REST DTOs: keys the DTOs don't declare are skipped. */
val todayJson = Json { ignoreUnknownKeys = true }

/** ISO-8601 instant → epoch ms; null when blank or unparsable. */
fun parseInstant(s: String?): Long? = parseWireMs(s)

/** A wire expiry (ISO instant or epoch ms) → epoch ms; absent or unreadable → five minutes from [now]. */
fun expiryMillis(expiresAt: JsonElement?, now: Long): Long {
    val p = expiresAt as? JsonPrimitive
    val at = if (p == null) null else if (p.isString) parseInstant(p.content) else p.longOrNull
    return at ?: (now + 5 * 60_000L)
}

/** Server status ("in_progress") → domain enum. */
fun statusOf(s: String): TaskStatus = when (s) {
    "in_progress" -> TaskStatus.IN_PROGRESS
    "done" -> TaskStatus.DONE
    "inbox" -> TaskStatus.INBOX
    "dropped" -> TaskStatus.DROPPED
    else -> TaskStatus.PENDING
}

/** Domain enum → server status ("in_progress"); the inverse of [statusOf]. */
fun TaskStatus.statusName(): String = name.lowercase()

/**
 * Only the first 10 characters are read, so a full timestamp yields its date. Shorter or
 * unparsable input gives null.
 */
private fun dayOf(v: String?): LocalDate? =
    if (v == null || v.length < 10) null else runCatching { LocalDate.parse(v.substring(0, 10)) }.getOrNull()

/**
 * The work length is floored at 1, so zero never divides. For example, 3000 s at 1500 s each gives
 * 2 pomodoros done. Child steps get this step's title appended to their crumb.
 */
fun StepDto.toTask(crumb: List<String>, workSeconds: Int): Task =
    Task(
        id = id,
        title = title,
        status = statusOf(status),
        parentId = parent_id,
        day = dayOf(date),
        time = time?.take(5),
        pomodoros = pomodoros,
        pomosDone = (seconds / workSeconds.coerceAtLeast(1)).toInt(),
        seconds = seconds.toLong(),
        steps = steps.map { it.toTask(crumb + title, workSeconds) },
        crumb = crumb,
        flagged = flagged,
        remind = remind,
        category = category,
        rest = rest,
    )

/**
 * The day falls back from day to scheduled_date to due_date. pomosDone is taken from the server
 * here rather than derived.
 */
fun RowDto.toTask(workSeconds: Int): Task =
    Task(
        id = id,
        title = title,
        status = statusOf(status),
        parentId = parent_id,
        day = dayOf(day) ?: dayOf(scheduled_date) ?: dayOf(due_date),
        time = scheduled_time?.take(5),
        pomodoros = pomodoros,
        pomosDone = pomos_done,
        seconds = seconds.toLong(),
        steps = steps.map { it.toTask(crumb.map { c -> c.title } + title, workSeconds) },
        crumb = crumb.map { it.title },
        flagged = flagged,
        remind = remind,
        remindBefore = remind_before,
        remindAt = parseInstant(remind_at),
        note = htmlToText(note),
        category = category,
        rest = rest,
        repeat = repeat.toDays(),
    )

/** Server recurrence → day indices 0..6. null→[]; daily→all; otherwise
 *  byday, distinct and sorted. */
fun RecurrenceDto?.toDays(): List<Int> = when {
    this == null -> emptyList()
    // A daily rule ignores any byday list.
    freq == "daily" -> (0..6).toList()
    else -> byday.orEmpty().map { fromByday(it) }.distinct().sorted()
}

/** Days → server: []→null; all seven→daily; else weekly+byday. */
fun recurrenceJson(days: List<Int>): JsonElement {
    if (days.isEmpty()) return JsonNull
    // Duplicates are ignored when counting, so seven different indices make a daily rule.
    return if (days.distinct().size == 7) buildJsonObject { put("freq", "daily") }
    else buildJsonObject {
        put("freq", "weekly")
        put("byday", buildJsonArray { days.distinct().sorted().forEach { add(JsonPrimitive(toByday(it))) } })
    }
}

/**
 * Week entries whose key is not a date are dropped. A missing weekStart or today becomes the
 * current date.
 */
fun RepeatRuleDto.toRule(workSeconds: Int): RepeatRule = RepeatRule(
    id = id,
    title = title,
    days = recurrence.toDays(),
    pomodoros = pomodoros,
    week = week.mapNotNull { (k, v) -> dayOf(k)?.let { it to statusOf(v) } }.toMap(),
    weekStart = dayOf(week_start) ?: LocalDate.now(),
    today = dayOf(today) ?: LocalDate.now(),
    steps = steps.map { it.toTask(listOf(title), workSeconds) },
)

// ── Farm

private fun FarmTaskDto.toFarm(): FarmTask = FarmTask(
    id = id, title = title, category = category, seconds = seconds.toLong(),
    firstAt = firstAt, children = children.map { it.toFarm() },
)

/** One farm day: the cells come from `coverage` when it has cells,
 *  otherwise they are painted from the plan `blocks`. */
fun FarmDto.toFarm(): FarmDay {
    // Coverage with no cells counts as absent, so the cells are painted from the blocks instead.
    val coverage = coverage?.takeIf { it.cells.isNotEmpty() }?.toCoverage(blocks)
    val cells: List<FarmCell> = coverage?.cells?.map { it.kind }
        ?: run {
            // No coverage cells — paint from the plan blocks (focus/rest); a
            // block without an explicit slot sits at its index.
            val cellList = MutableList(48) { FarmCell.NONE }
            blocks.forEachIndexed { index, b ->
                val slot = b?.slot ?: index
                // Slots outside 0..47 are ignored, and a later block at the same slot overwrites
                // an earlier one. Any other kind leaves the cell unchanged.
                if (b != null && slot in 0 until 48) cellList[slot] = when (b.kind) {
                    "red" -> FarmCell.FOCUS
                    "rest" -> FarmCell.REST
                    else -> cellList[slot]
                }
            }
            cellList
        }
    return FarmDay(
        date = dayOf(date) ?: LocalDate.now(),
        cells = cells,
        totalSeconds = totalSeconds.toLong(),
        restSeconds = restSeconds.toLong(),
        tasks = tasks.map { it.toFarm() },
        coverage = coverage,
    )
}

/** Coverage cell kind → the domain cell; an unknown kind → NONE. */
private fun CoverageCellDto.toCell(): CoverageCell = CoverageCell(
    kind = when (kind) {
        "future" -> FarmCell.FUTURE
        "work" -> FarmCell.FOCUS
        "auto", "rest" -> FarmCell.REST
        else -> FarmCell.NONE
    },
    imported = imported,
    auto = auto || kind == "auto",
)

/** Whether untimed tracker time is counted as rest ("rest"). */
private fun untimedOf(v: String?): Boolean = v == "rest"

/**
 * restMode defaults to this day's own untimedAs. A negative autoRest is clamped to 0.
 */
private fun DayCoverageDto.shares(restMode: Boolean = untimedOf(untimedAs)): Shares = Shares(
    seconds = seconds.toLong(),
    work = work.toLong(),
    rest = rest.toLong(),
    unrecorded = unrecorded.toLong(),
    restAuto = restAuto.toLong().coerceAtLeast(0L),
    restMode = restMode,
)

private fun DayCoverageDto.toCoverage(blocks: List<FarmBlockDto?>): DayCoverage {
    // A block without an explicit slot sits at its index, as in the
    // `blocks` fallback above.
    val bySlot: Map<Int, FarmBlockDto> = buildMap {
        // When two blocks share a slot, the later one wins.
        blocks.forEachIndexed { index, b -> if (b != null) put(b.slot ?: index, b) }
    }
    return DayCoverage(
        shares = shares(),
        importedWork = importedWork.toLong(),
        importedRest = importedRest.toLong(),
        cells = cells.map { it.toCell() },
        gaps = gaps.mapNotNull { gap ->
            // Both ends must parse and the span must be non-empty, otherwise
            // the gap is skipped.
            val start = parseInstant(gap.startIso) ?: return@mapNotNull null
            val end = parseInstant(gap.endIso) ?: return@mapNotNull null
            // A gap whose end is not after its start is dropped, as are unclassified spans and
            // auto-rest spans.
            if (end <= start) return@mapNotNull null
            Gap(
                start = gap.start,
                end = gap.end,
                startMs = start,
                endMs = end,
                minutes = gap.minutes,
                phoneMinutes = gap.phoneMinutes,
                computerMinutes = gap.computerMinutes,
                topApps = gap.topApps.map { it.app to it.minutes },
                around = workAround(
                    bySlot, cells.size,
                    minutesOf(gap.start), minutesOf(gap.end),
                ),
            )
        },
        unclassified = unclassified.mapNotNull { unc ->
            val start = parseInstant(unc.startIso) ?: return@mapNotNull null
            val end = parseInstant(unc.endIso) ?: return@mapNotNull null
            if (end <= start) return@mapNotNull null
            Unclassified(
                id = unc.id,
                label = unc.label,
                start = unc.start,
                end = unc.end,
                startMs = start,
                endMs = end,
                minutes = unc.minutes,
                uncoveredMinutes = unc.uncoveredMinutes,
            )
        },
        autoRest = autoRest.mapNotNull { r ->
            parseInstant(r.startIso)?.let { start ->
                parseInstant(r.endIso)?.takeIf { it > start }?.let { end ->
                    Gap(start = r.start, end = r.end, startMs = start, endMs = end, minutes = r.minutes)
                }
            }
        },
    )
}

/** "HH:MM" → minutes since midnight; an unparsable part counts as 0. */
fun minutesOf(hm: String): Int {
    val parts = hm.split(":")
    // "09:30" gives 570 and "9" gives 540.
    return (parts.getOrNull(0)?.toIntOrNull() ?: 0) * 60 + (parts.getOrNull(1)?.toIntOrNull() ?: 0)
}

/** A red block with a task id at the slot → its reference; null otherwise. */
private fun taskAt(bySlot: Map<Int, FarmBlockDto>, slot: Int): TaskRef? {
    // Only a red block that has a task id yields a reference.
    val b = bySlot[slot]?.takeIf { it.kind == "red" } ?: return null
    val id = b.taskId ?: return null
    return TaskRef(id, b.title.orEmpty())
}

/** The nearest focus tasks before and after a gap (by 30-minute slot),
 *  each listed once. */
private fun workAround(bySlot: Map<Int, FarmBlockDto>, slots: Int, startMin: Int, endMin: Int): List<TaskRef> {
    // Searches backwards from the slot holding the gap start, clamped to the last cell. For
    // example, startMin 600 starts at slot 20. With no cells the range is empty and the result is
    // null.
    val before = ((startMin / 30).coerceAtMost(slots - 1) downTo 0)
        .firstNotNullOfOrNull { taskAt(bySlot, it) }
    // endMin - 1 keeps a gap that ends on a slot boundary in its own last slot. For example,
    // endMin 660 gives slot 21, not 22.
    val after = (((endMin - 1).coerceAtLeast(0) / 30) until slots)
        .firstNotNullOfOrNull { taskAt(bySlot, it) }
    // A task found on both sides is listed once.
    return listOfNotNull(before, after).distinctBy { it.id }
}

fun WeekStatsDto.toStats(): WeekStats {
    return WeekStats(
        weekStart = dayOf(weekStart) ?: LocalDate.now(),
        completed = completed,
        focusedMinutes = focusedMinutes,
        restMinutes = restMinutes,
        sessions = sessions,
        byCategory = byCategory.map { it.category to it.minutes },
        coverage = coverage?.takeIf { it.total.seconds > 0.0 || it.days.isNotEmpty() }?.let { c ->
            val restMode = untimedOf(c.untimedAs ?: c.total.untimedAs)
            val totalShares = c.total.shares(restMode)
            val totalImportedWork = c.total.importedWork.toLong()
            val totalImportedRest = c.total.importedRest.toLong()
            val streaks = c.days.mapNotNull { d ->
                val date = dayOf(d.date) ?: return@mapNotNull null
                // A day's own untimedAs overrides the week setting.
                val rm = if (d.untimedAs != null) untimedOf(d.untimedAs) else restMode
                DayShares(date, d.shares(rm), d.importedWork.toLong(), d.importedRest.toLong())
            }
            WeekCoverage(totalShares, totalImportedWork, totalImportedRest, streaks)
        },
    )
}

/** Plan HTML → its non-blank lines, trimmed. */
fun planLinesOf(html: String?): List<String> =
    htmlToText(html).split("\n").map { it.trim() }.filter { it.isNotEmpty() }

/** The review note split into its three parts, plus the plan lines. */
fun reviewTextOf(note: String?, plan: String?): ReviewText = ReviewText(
    big = splitReviewNote(htmlToText(note)).first,
    wins = splitReviewNote(htmlToText(note)).second,
    reflection = splitReviewNote(htmlToText(note)).third,
    // exactly 3 plan rows, padded with blanks
    plan = planLinesOf(plan).let { lines -> List(3) { lines.getOrElse(it) { "" } } },
)

/** The latest review note only counts when it was filed within the stats
 *  week; an unparsable date counts as inside. */
fun reviewOf(stats: WeekStatsDto, latest: LatestReviewDto): WeekReview {
    val s = stats.toStats()
    val at = latest.at
    // Dates are compared as their first 10 characters, which order correctly as text for the
    // yyyy-MM-dd form. The upper bound is exclusive: a note filed exactly 7 days after weekStart
    // belongs to the next week. If either date fails to parse, the note counts as inside. A null
    // `at` is never current.
    val current = at != null && at.take(10) >= stats.weekStart.take(10) &&
        runCatching { java.time.LocalDate.parse(at.take(10)) < java.time.LocalDate.parse(stats.weekStart.take(10)).plusDays(7) }
            .getOrDefault(true)
    // A note from outside the week is dropped, but the plan lines are still shown.
    val text = reviewTextOf(if (current) latest.note else null, latest.plan)
    return WeekReview(stats = s, text = text, savedThisWeek = current)
}

fun ReviewDto.toReview(): WeekReview = reviewOf(stats, latest)

fun DeviceDto.toDevice(): Device = Device(
    id = id,
    name = name,
    platform = platform,
    kind = when (kind) {
        "cli" -> DeviceKind.CLI
        "agent" -> DeviceKind.AGENT
        else -> DeviceKind.DEVICE
    },
    lastSeenAt = parseInstant(lastSeenAt),
    current = current,
)

/** Projection of /now onto the live timer: a step, a focus or paused
 *  session, or a paused step; null otherwise. `auto` comes from the front
 *  and is only set for a step or a running focus session. */
fun NowDto.toLive(at: Long): Live? {
    val auto = front?.auto == true
    val step = step
    // A focus reading uses `session`; any other kind uses `pausedSession`.
    val s = if (kind == "focus") session else pausedSession
    val paused = paused
    when {
        kind == "step" && step != null -> return Live(
            taskId = step.id,
            title = step.title,
            crumb = step.crumb,
            paused = false,
            mode = LiveMode.STEP,
            stepIndex = step.index,
            stepTotal = step.total,
            rootId = step.rootId,
            hasNext = step.hasNext,
            baseSeconds = step.totalSeconds,
            anchorAt = at,
            auto = auto,
        )
        (kind == "focus" || kind == "paused") && s != null -> {
            val pomodoro = s.mode == "pomodoro"
            val onBreak = s.phase == "break"
            // A pomodoro counts down and a stopwatch counts up. With workSeconds 1500 and 600
            // elapsed, the base is 900 for a pomodoro and 600 for a stopwatch.
            val phaseDuration = if (!onBreak) s.workSeconds else s.breakSeconds
            val elapsed = s.phaseElapsedSeconds
            return Live(
                taskId = s.taskId,
                title = s.taskTitle,
                crumb = emptyList(),
                paused = kind == "paused",
                mode = if (pomodoro) LiveMode.POMODORO else LiveMode.STOPWATCH,
                phase = if (!onBreak) LivePhase.WORK else LivePhase.BREAK,
                pomoIndex = s.phaseIndex,
                pomoPlan = s.plannedPomodoros,
                sessionId = s.id,
                breakSeconds = if (pomodoro) s.breakSeconds else 0,
                phaseSeconds = phaseDuration,
                baseSeconds = if (pomodoro) phaseDuration - elapsed else elapsed,
                anchorAt = at,
                auto = auto && kind == "focus",
            )
        }
        // Reached only when no paused session matched the branch above.
        kind == "paused" && paused != null -> return Live(
            taskId = paused.taskId,
            title = paused.title,
            crumb = paused.crumb,
            paused = true,
            mode = LiveMode.STEP,
            stepIndex = paused.index,
            stepTotal = paused.total,
            sessionId = paused.sessionId,
            rootId = paused.rootId,
            hasNext = paused.hasNext,
            baseSeconds = paused.totalSeconds,
            anchorAt = at,
        )
    }
    return null
}

/** Keeps the previous timer when the new one is the same apart from its
 *  time base and the previous base is within 2.5 s of the new one. */
fun keepLive(prev: Live?, next: Live?, at: Long): Live? {
    if (prev == null || next == null) return next
    // Both timers are compared with their time bases zeroed, so only a change in task, mode, phase
    // or the like counts as different.
    val sameSkeleton = prev.copy(baseSeconds = 0, anchorAt = 0L) ==
        next.copy(baseSeconds = 0, anchorAt = 0L)
    // More than 2.5 s apart between prev.secondsAt(at) and the new base counts as drift and takes
    // the new timer.
    val drifted = abs(prev.secondsAt(at) - next.baseSeconds) > 2.5
    return if (sameSkeleton && !drifted) prev else next
}

/** Carries time bases over from the previous timers: each new timer is
 *  matched to a previous one by task, session and pause state. */
fun keepTimers(prev: Timers, next: Timers, at: Long): Timers {
    // The front timer comes first, so it wins when it and a background timer both match.
    val priors = listOfNotNull(prev.front) + prev.background
    fun keep(live: Live): Live {
        // A paused timer is kept as is; a running one is rebased to `at`.
        val cur = if (live.paused) live else live.copy(baseSeconds = live.secondsAt(at), anchorAt = at)
        val prior = priors.firstOrNull {
            it.taskId == live.taskId && it.sessionId == live.sessionId && it.paused == live.paused
        }
        // `cur` is never null here, so keepLive returns non-null and the elvis operator is never
        // taken.
        return keepLive(prior, cur, at) ?: cur
    }
    return Timers(
        front = next.front?.let(::keep),
        background = next.background.map(::keep),
        next = next.next,
    )
}
