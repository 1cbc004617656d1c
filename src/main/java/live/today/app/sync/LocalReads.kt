/*
 * Builds the app's read models from the local database: a day, a week or month span, the item
 * tree, repeat rules, a single task's detail and a weekly review. Each public query does its work
 * inside store.read. The queries that build tasks first compute the set of rest ids and pass it
 * down. Every Task is then built by wireTask, which reports zero pomodoros done for rest tasks and
 * marks inherited rest. Sub-tasks are nested either by steps, which queries a subtree view for
 * each task, or, in items, by grouping all live tasks by parent in memory. Breadcrumbs grow by the
 * parent's title at each level of recursion.
 */
package live.today.app.sync

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import live.today.app.core.mondayOf
import live.today.app.data.DayState
import live.today.app.data.ItemsState
import live.today.app.data.RepeatRule
import live.today.app.data.RepeatsState
import live.today.app.data.ReviewText
import live.today.app.data.Span
import live.today.app.data.SpanState
import live.today.app.data.Task
import live.today.app.data.remote.RecurrenceDto
import live.today.app.data.remote.htmlToText
import live.today.app.data.remote.planLinesOf
import live.today.app.data.remote.reviewTextOf
import live.today.app.data.remote.statusOf
import live.today.app.data.remote.toDays

/**
 * Read-side queries over the local SQLite store, mapping rows into [Task], [DayState], [SpanState],
 * [ItemsState] and [RepeatsState]. Each read runs in [LocalStore.read].
 */
internal class LocalReads(private val store: LocalStore, private val workSeconds: () -> Int) {
    /**
     * Read through the store on every access rather than kept in a field.
     */
    private val db: SqlDb get() = store.db
    private val spec: SyncSpec get() = store.spec

    // --- Day view -----------------------------------------------------------------

    fun day(date: LocalDate, today: LocalDate, loaded: Boolean): DayState = store.read {
        // read-time rest flag: rest self/inherited, and anything under a rest task.
        val rest = restIds()
        // Live tasks of the `today` view, kept only when they fall on `date`.
        val items = db.view(spec, "today", mapOf("anchor" to date.toString())).map { r ->
            rowTask(r, rest)
        }.filter { it.day == date }
        // Overdue tasks; only on "today".
        val overdue = if (date == today) {
            // Overdue tasks are loaded only when the requested date is today; any other date gets
            // an empty list.
            db.view(spec, "overdue", mapOf("anchor" to today.toString())).map { rowTask(it, rest) }
        } else {
            emptyList()
        }
        // Undated tasks; only counted on "today".
        val unscheduled = if (date == today) db.view(spec, "undated").size else 0
        // The undated count is 0 for any date other than today.
        DayState(date, items, overdue, unscheduled, loaded)
    }

    fun span(span: Span, anchor: LocalDate, dates: List<LocalDate>, loaded: Boolean): SpanState =
        store.read {
            val daily = dates.toSet()
            // Any span other than WEEK uses the month view.
            val view = if (span == Span.WEEK) "week" else "month"
            // read-time rest flag (see day()).
            val rest = restIds()
            // The view is keyed only by the anchor, so tasks outside the requested dates are
            // dropped here.
            val planned = db.view(spec, view, mapOf("anchor" to anchor.toString())).map { rowTask(it, rest) }
                .filter { it.day in daily }
            SpanState(dates, planned, loaded)
        }

    // --- Items --------------------------------------------------------------------

    fun items(loaded: Boolean): ItemsState = store.read {
        // Tracked seconds for all tasks are loaded in one query, so the tree below needs no query
        // per node.
        val seconds = secondsByTask()
        // read-time rest flag (see day()).
        val rest = restIds()
        // Every live task is loaded once, and the tree is built in memory from this list.
        val tasks = db.query("select * from tasks where deleted_at is null").map { spec.fromSql("tasks", it) }
        // Children grouped by parent id, ordered by rank and then created_at, both compared as
        // text. A missing value becomes the empty string and sorts first.
        val kids = tasks.filter { str(it, "parent_id") != null }.groupBy { str(it, "parent_id")!! }.mapValues { (_, v) ->
            v.sortedWith(compareBy({ str(it, "rank") ?: "" }, { str(it, "created_at") ?: "" }))
        }
        // Roots are parentless, non-recurring, non-dropped tasks, newest created_at first
        // (compared as text), capped at 500. Children are not filtered this way.
        val roots = tasks.filter {
            str(it, "parent_id") == null && it["recurrence"].isNullish() && str(it, "status") != "dropped"
        }.sortedByDescending { str(it, "created_at") ?: "" }.take(500)
        // Each child's crumb is its parent's crumb plus the parent's title. For example, a child
        // of root "Home" under no crumb gets ["Home"].
        fun tree(row: JsonObject, crumb: List<String>): Task {
            val id = str(row, "id") ?: ""
            val title = str(row, "title") ?: ""
            // A task with no time entries gets 0 seconds.
            return wireTask(row, seconds[id] ?: 0L, crumb, kids[id].orEmpty().map { tree(it, crumb + title) }, rest = rest)
        }
        ItemsState(roots.map { tree(it, emptyList()) }, loaded)
    }

    // --- Repeat rules -------------------------------------------------------------

    fun repeats(today: LocalDate, loaded: Boolean): RepeatsState = store.read {
        // read-time rest flag (see day()).
        val rest = restIds()
        // Repeat rules use the raw view row directly; they are not converted with spec.fromSql.
        val rules = db.view(spec, "rules_this_week", mapOf("today" to today.toString())).map { r ->
            val id = text(r, "id") ?: ""
            // Week keys that dateOf cannot parse are dropped. A non-string status value is passed
            // to statusOf as the empty string.
            val title = text(r, "title") ?: ""
            // This week's per-day statuses, keyed by date.
            val week = (json(r, "week") as? JsonObject).orEmpty().mapNotNull { (key, value) ->
                dateOf(key)?.let { it to statusOf(str(value) ?: "") }
            }.toMap()
            // week_start falls back to today, steps are marked as in a rule, and the time is cut
            // to its first five characters (HH:MM).
            RepeatRule(
                id, title, daysOf(json(r, "recurrence")), long(r, "pomodoros")?.toInt(), week,
                dateOf(text(r, "week_start")) ?: today, today, steps(id, listOf(title), rest, true),
                flag(r, "rest"), text(r, "scheduled_time")?.take(5), text(r, "category"), flag(r, "remind"),
                long(r, "remind_before")?.toInt() ?: 0, long(r, "remind_offset_min")?.toInt(),
                htmlToText(text(r, "note")),
            )
        }
        RepeatsState(rules, loaded)
    }

    // --- Task detail --------------------------------------------------------------

    fun task(id: String): Task? = store.read {
        // No live row for this key ends the read with null.
        val row = db.query("select * from tasks where _key = ? and deleted_at is null", listOf(id))
            .firstOrNull()?.let { spec.fromSql("tasks", it) } ?: return@read null
        // The crumb is looked up by the task id.
        val crumb = crumb(id)
        // Null when the repeat view returns no row.
        val repeat = db.view(spec, "repeat", mapOf("id" to id)).firstOrNull()?.let { json(it, "repeat") }
        // Sums the durations of finished, undeleted time entries in seconds, rounded. An entry
        // from 10:00 to 10:25 is 0.017361 days, × 86400 = 1500. With no entries the sum is null,
        // so seconds becomes 0.
        val seconds = db.query(
            "select cast(round(sum((julianday(ended_at) - julianday(started_at)) * 86400.0)) as integer) as s from time_entries where deleted_at is null and ended_at is not null and task_id = ?", listOf(id),
        ).firstOrNull()?.let { long(it, "s") } ?: 0L
        // read-time rest flag (see day()).
        val rest = restIds()
        // Computed once and used twice: to suppress the series link, and to mark this task and its
        // steps as in a rule.
        val inRule = inRule(id)
        // A spawned occurrence links to its recurring source task.
        val series = str(row, "series_id")?.takeIf { it != id && str(row, "parent_id") == null &&
            !inRule && db.query("select 1 as x from tasks where _key = ? and recurrence is not null and deleted_at is null", listOf(it)).isNotEmpty() }
        wireTask(row, seconds, crumb, steps(id, crumb + (str(row, "title") ?: ""), rest, inRule), repeat, rest, inRule).copy(seriesId = series)
    }

    /** True when the task or one of its ancestors (up to 64 levels) has a recurrence. */
    private fun inRule(id: String): Boolean {
        // Walks up the parent chain from the task itself.
        var cur: String? = id
        // The 64-step limit ends the walk even if parent links form a cycle.
        repeat(64) {
            // cur is never null here, because the loop stops as soon as a parent id is missing. An
            // unknown key yields false.
            val row = db.query("select parent_id, recurrence from tasks where _key = ?", listOf(cur!!)).firstOrNull() ?: return false
            if (row["recurrence"] != null) return true
            // Reaching a root without finding a recurrence yields false.
            cur = text(row, "parent_id") ?: return false
        }
        return false
    }

    /** Undated inbox size. */
    fun undatedCount(): Int = store.read { db.view(spec, "undated").size }

    // --- Weekly review ------------------------------------------------------------

    fun weekReview(week: LocalDate, zone: ZoneId): LocalWeek = store.read {
        // Only the 400 most recently completed reviews are considered, so older versions are not
        // counted.
        val rows = db.query(
            "select * from weekly_reviews where deleted_at is null order by completed_at desc limit 400",
        ).map { spec.fromSql("weekly_reviews", it) }
        // Versions of the requested week, newest first; the first one is shown.
        val versions = versionsOf(rows, week, zone)
        val review = versions.firstOrNull()
        // The previous week's newest version supplies last week's plan lines.
        val prev = versionsOf(rows, week.minusDays(7), zone).firstOrNull()
        // Half-open window [week start, week start + 7 days) in the zone, as microsecond ISO text,
        // used to sum focus-session pomodoros.
        val (start, end) = isoMicro(week.atStartOfDay(zone).toInstant().toEpochMilli()) to
            isoMicro(week.plusDays(7).atStartOfDay(zone).toInstant().toEpochMilli())
        LocalWeek(
            note = review?.let { reviewTextOf(str(it, "note"), str(it, "plan")) },
            editor = review?.let { str(it, "author_device_id") }?.takeIf { it.isNotBlank() },
            savedAt = review?.let { parseWireMs(str(it, "completed_at")) },
            versions = versions.size,
            lastWeek = prev?.let { planLinesOf(str(it, "plan")) }.orEmpty(),
            completedLastWeek = db.query(
                "select coalesce(sum(completed_pomodoros), 0) as n from focus_sessions where deleted_at is null and mode = 'pomodoro' and started_at >= ? and started_at < ?", listOf(start, end),
            ).firstOrNull()?.let { long(it, "n") }?.toInt() ?: 0,
        )
    }

    /** Versions of the review for [week], newest-first. */
    private fun versionsOf(rows: List<JsonObject>, week: LocalDate, zone: ZoneId): List<JsonObject> =
        rows.filter { weekOfReview(it, zone) == week }.sortedWith(
            compareByDescending<JsonObject> { str(it, "completed_at") ?: "" }
                .thenByDescending { str(it, "created_at") ?: "" }.thenByDescending { str(it, "id") ?: "" },
        )

    /** A review's week: the stored week-start, else Monday of its completion date. */
    private fun weekOfReview(row: JsonObject, zone: ZoneId): LocalDate? =
        dateOf(str(row, "week_start")) ?: parseWireMs(str(row, "completed_at") ?: str(row, "created_at"))
            ?.let { mondayOf(Instant.ofEpochMilli(it).atZone(zone).toLocalDate()) }

    // --- Row → Task ---------------------------------------------------------------

    private fun rowTask(r: Map<String, Any?>, rest: Set<String>): Task {
        // Converted fields come from the spec row, but seconds and repeat come from the raw view
        // columns.
        val row = spec.fromSql("tasks", r)
        val id = str(row, "id") ?: ""
        val crumb = crumb(id)
        val seconds = long(r, "seconds") ?: 0L
        val ownTitle = str(row, "title") ?: ""
        return wireTask(row, seconds, crumb, steps(id, crumb + ownTitle, rest), json(r, "repeat"), rest)
    }

    /**
     * A missing title becomes the empty string, so the crumb length stays the same.
     */
    private fun crumb(id: String): List<String> =
        db.view(spec, "crumb", mapOf("id" to id)).map { text(it, "title") ?: "" }

    /** The sub-tree under [rootId], nested by parent. [crumb] is the root's own breadcrumb (the depth base). */
    private fun steps(rootId: String, crumb: List<String>, rest: Set<String>, inRule: Boolean = false): List<Task> {
        // Sub-tree rows are grouped by parent id and then nested starting from the root's id.
        val rows = db.view(spec, "subtree", mapOf("id" to rootId))
        // A leaf task returns no steps without further work.
        if (rows.isEmpty()) return emptyList()
        // Rows with no parent id are keyed by the empty string, so they are reached only if rootId
        // is empty.
        val byParent = rows.groupBy { text(it, "parent_id") ?: "" }
        // Recurses down byParent. Rows not reachable from rootId are never emitted.
        fun step(parent: String, crumb: List<String>): List<Task> =
            byParent[parent].orEmpty().map { r ->
                val row = spec.fromSql("tasks", r)
                val id = str(row, "id") ?: ""
                val ownTitle = str(row, "title") ?: ""
                // Each step's crumb ends with its parent's title, and rest and inRule pass
                // unchanged to every level.
                wireTask(row, long(r, "seconds") ?: 0L, crumb, step(id, crumb + ownTitle), rest = rest, inRule = inRule)
            }
        // The root itself is not in the result; only its descendants are.
        return step(rootId, crumb)
    }

    /** Tracked seconds per task id. */
    private fun secondsByTask(): Map<String, Long> =
        db.view(spec, "task_seconds").associate { (text(it, "task_id") ?: "") to (long(it, "seconds") ?: 0L) }

    /** Ids of rest tasks, of tasks whose series source is a rest task, and of all their descendants. */
    private fun restIds(): Set<String> {
        // The recursive CTE seeds tasks flagged rest, or tasks whose series source (matched by
        // _key) is flagged rest, then adds children by parent_id. UNION removes duplicates, so
        // parent cycles terminate.
        val rows = db.query(
            "with recursive rt(id) as (" +
                "select t.id from tasks t where coalesce(t.rest, 0) = 1 or exists" +
                " (select 1 from tasks r where r._key = t.series_id and coalesce(r.rest, 0) = 1)" +
                " union select c.id from tasks c join rt on c.parent_id = rt.id)" +
                " select id from rt",
        )
        // Rows with a null id are skipped.
        return rows.mapNotNull { text(it, "id") }.toSet()
    }

    /**
     * The repeat default is the row's own recurrence; callers override it with a view column.
     */
    private fun wireTask(
        row: JsonObject, seconds: Long, crumb: List<String>, steps: List<Task>, repeat: JsonElement? = row["recurrence"], rest: Set<String> = emptySet(),
        inRule: Boolean = false,
    ): Task {
        // The scheduled date wins over the due date; text that cannot be parsed counts as absent.
        val day = dateOf(str(row, "scheduled_date")) ?: dateOf(str(row, "due_date"))
        // A null or non-boolean value counts as not rest.
        val ownRest = bool(row["rest"]) == true
        return Task(
            id = str(row, "id") ?: "", title = str(row, "title") ?: "",
            status = statusOf(str(row, "status") ?: ""), parentId = str(row, "parent_id"),
            day = day, time = str(row, "scheduled_time")?.take(5),
            scheduledDurationMinutes = long(row["scheduled_duration_minutes"])?.toInt(), pomodoros = long(row["pomodoros"])?.toInt(),
            pomosDone = if (ownRest || rest.contains(str(row, "id") ?: "")) 0
                else (seconds / workSeconds().coerceAtLeast(1)).toInt(), seconds = seconds,
            steps = steps, crumb = crumb, flagged = bool(row["flagged"]) == true,
            remind = bool(row["remind"]) == true, remindBefore = long(row["remind_before"])?.toInt() ?: 0,
            remindAt = parseWireMs(str(row, "remind_at")),
            note = htmlToText(str(row, "note")), noteKnown = true, repeat = if (str(row, "parent_id") == null) daysOf(repeat) else emptyList(),
            category = str(row, "category"), rest = ownRest, restInherited = !ownRest && (str(row, "id") ?: "") in rest, inRule = inRule,
            remindOffsetMin = long(row["remind_offset_min"])?.toInt(),
        )
    }
}

/** The local half of a week's review: the newest saved version's text and authorship, its
 * version count, last week's plan lines and the pomodoros completed in the week. */
internal data class LocalWeek(
    val note: ReviewText?,
    val editor: String?,
    val savedAt: Long?,
    val versions: Int,
    val lastWeek: List<String>,
    val completedLastWeek: Int,
)

/** The date of a `YYYY-MM-DD…` text; null when absent, shorter or unparsable. */
private fun dateOf(v: String?): LocalDate? =
    if (v == null || v.length < 10) null else runCatching { LocalDate.parse(v.substring(0, 10)) }.getOrNull()

/** A recurrence (`{"freq":…, "byday":[…]}`) as day indices 0..6; anything but an object is none. */
private fun daysOf(e: JsonElement?): List<Int> =
    (e as? JsonObject)?.let { runCatching { syncJson.decodeFromJsonElement(RecurrenceDto.serializer(), it) }.getOrNull() }.toDays()
