// The backend's stand-in (stubs/, not part of the app): POST /api/sync — applies a device's mutations
// (once each, in id order) to the space's rows and answers with the rows changed since its cursor.
package live.today.stub

import java.time.LocalDate
import java.time.LocalTime
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import live.today.app.sync.Hlc
import live.today.app.sync.Predictors
import live.today.app.sync.RowOp
import live.today.app.sync.bool
import live.today.app.sync.isNullish
import live.today.app.sync.isoMicro
import live.today.app.sync.long
import live.today.app.sync.num
import live.today.app.sync.obj
import live.today.app.sync.parseWireMs
import live.today.app.sync.plus
import live.today.app.sync.str

/** One sync call of [device] at server time [now]. */
class SyncCall(private val s: Space, private val device: Device, private val now: Long) {

    fun reply(body: JsonObject): JsonObject {
        val cursor = long(body["cursor"]) ?: 0L
        val muts = (body["mutations"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
            .filter { (long(it["id"]) ?: 0L) > device.lastMutationId }.sortedBy { long(it["id"]) }
        val undone = startsUndone(muts)
        val results = ArrayList<JsonObject>()
        for (m in muts) {
            val id = long(m["id"])!!
            // Ids are per device and strictly increasing: one applied is never applied again.
            if (id <= device.lastMutationId) continue
            val r = undone[id] ?: runCatching { apply(m) }.getOrElse { Result.rejected("error", it.toString()) }
            device.lastMutationId = id
            str(m, "hlc")?.let { s.lastHlc = Hlc.max(s.lastHlc, it) }
            results += obj("id" to id, "status" to r.status, "code" to r.code, "message" to r.message, "dropped" to JsonArray(emptyList()))
        }
        spawnOccurrences(s, now)
        planReminders(s, now)
        // Cursor 0, or one this server never gave out, gets every row.
        val reset = cursor <= 0 || cursor > s.seq
        return obj(
            "cursor" to s.seq, "more" to false, "reset" to reset,
            "serverNow" to isoMicro(now),
            "serverHlc" to Hlc.next(s.lastHlc, now, SERVER_NODE),
            "lastMutationId" to device.lastMutationId,
            "results" to JsonArray(results),
            "patch" to JsonArray(if (reset) s.snapshot() else s.patchSince(cursor)),
        )
    }

    /** A timer.start cancelled later in the same batch never ran: both are answered without applying. */
    private fun startsUndone(muts: List<JsonObject>): Map<Long, Result> {
        val out = HashMap<Long, Result>()
        for ((i, m) in muts.withIndex()) {
            if (str(m, "name") != "timer.start") continue
            val task = str((m["args"] as? JsonObject)?.get("taskId")) ?: continue
            val later = muts.drop(i + 1).takeWhile {
                !(str(it, "name")?.startsWith("timer.") == true && str(it, "name") != "timer.cancel" &&
                    str((it["args"] as? JsonObject)?.get("taskId")) == task)
            }.firstOrNull { str(it, "name") == "timer.cancel" && str((it["args"] as? JsonObject)?.get("taskId")) == task }
                ?: continue
            if (long(later["id"])!! in out) continue
            out[long(m["id"])!!] = Result("superseded", "timing_moved_on")
            out[long(later["id"])!!] = Result.skipped("not_running")
        }
        return out
    }

    /** One mutation: the client's own prediction on the server's rows, plus what only the server does. */
    private fun apply(m: JsonObject): Result {
        val name = str(m, "name") ?: return Result.rejected("unknown")
        val a = m["args"] as? JsonObject ?: JsonObject(emptyMap())
        // The moment the user acted (server clock), never later than now.
        val atMs = (parseWireMs(str(m, "at")) ?: now).coerceAtMost(now)
        val at = isoMicro(atMs)
        val v = s.view(at, atMs, device.id)
        val id = str(a, "id") ?: ""
        fun predicted() = Predictors.predict(name, a, v).forEach(s::apply)
        fun timers(block: Timers.() -> Result): Result = Timers(s, atMs).let { t -> t.block().also { t.save() } }
        fun taskGone(tid: String?): Result? = when {
            s.task(tid) == null -> Result.rejected("not_found")
            s.liveTask(tid) == null -> Result.rejected("deleted")
            else -> null
        }
        return when (name) {
            "sync.skip" -> Result.OK
            "task.create" -> {
                if (s.task(id) != null || id.isEmpty()) return Result.rejected("exists")
                str(a, "parentId")?.let { p -> taskGone(p)?.let { return it } }
                predicted()
                // The prediction leaves the planned duration to the server.
                a["scheduledDurationMinutes"]?.let { s.patch("tasks", id, obj("scheduled_duration_minutes" to it)) }
                Result.OK
            }
            "task.update" -> {
                taskGone(id)?.let { return it }
                predicted()
                val f = a["fields"] as? JsonObject
                if (f != null && f.containsKey("scheduledDurationMinutes")) {
                    s.patch("tasks", id, obj("scheduled_duration_minutes" to f["scheduledDurationMinutes"]))
                }
                Result.OK
            }
            "task.noteSet" -> {
                taskGone(id)?.let { return it }
                val row = s.task(id)!!
                val rev = long(row["note_rev"]) ?: 0L
                val base = long(a["baseRev"])
                val mine = str(a["html"]) ?: ""
                val theirs = str(row, "note") ?: ""
                if (base != null && base != rev && theirs != mine && theirs.isNotEmpty()) {
                    // Edited elsewhere since this device read it: keep both texts.
                    s.patch("tasks", id, obj("note" to theirs + mine, "note_rev" to rev + 1, "updated_at" to at))
                    Result("ok", "note_merged")
                } else {
                    predicted(); Result.OK
                }
            }
            "task.complete" -> {
                taskGone(id)?.let { return it }
                predicted()
                val ids = Predictors.subtree(v, id).mapNotNull { str(it, "id") }.toSet()
                Timers(s, atMs).apply { completed(ids); save() }
                Result.OK
            }
            "task.delete", "task.restore" -> {
                if (s.task(id) == null) return Result.rejected("not_found")
                predicted(); Result.OK
            }
            "task.setRepeat" -> setRepeat(a, at, atMs)
            "review.save" -> { predicted(); Result.OK }
            "entry.add" -> {
                val ops = Predictors.predict(name, a, v)
                val row = (ops.firstOrNull() as? RowOp.Put)?.row ?: return Result.rejected("bad_span")
                val s0 = parseWireMs(str(row, "started_at"))!!
                val e0 = parseWireMs(str(row, "ended_at"))!!
                val overlaps = s.rows.getValue("time_entries").values.any { e ->
                    isNullish(e["deleted_at"]) && (parseWireMs(str(e, "started_at")) ?: Long.MAX_VALUE) < e0 &&
                        (parseWireMs(str(e, "ended_at")) ?: now) > s0
                }
                if (overlaps) return Result.rejected("already_recorded")
                ops.forEach(s::apply)
                Result.OK
            }
            "timer.start" -> timers { start(str(a, "taskId") ?: "", bool(a["parallel"]) == true, str(a, "mode")) }
            "timer.pause" -> timers { pause(str(a, "taskId") ?: "") }
            "timer.cancel" -> timers { cancel(str(a, "taskId") ?: "") }
            "timer.front" -> timers { front(str(a, "taskId") ?: "") }
            "timer.next" -> {
                val root = str(a, "rootId") ?: ""
                val leaf = str(a, "leafId") ?: return Result.rejected("not_found")
                taskGone(leaf)?.let { return it }
                predicted()
                timers { stepDone(root, leaf); Result.OK }
            }
            "focus.rest" -> timers { focusRest(str(a, "sessionId") ?: "", long((a["from"] as? JsonObject)?.get("phaseIndex"))) }
            "focus.endBreak" -> timers { focusEndBreak(str(a, "sessionId") ?: "", long((a["from"] as? JsonObject)?.get("phaseIndex"))) }
            "rest.start" -> timers { restStart(num(a["seconds"])) }
            "rest.end" -> timers { restEnd() }
            "rest.cancel" -> timers { restCancel() }
            else -> Result.rejected("unknown", "unknown mutation $name")
        }
    }

    /**
     * A rule is a root task with a recurrence; its runs are tasks whose series_id names it. Giving a
     * plain root task days makes a rule of it (id [templateId]) and the task its run; changing days
     * of a rule or of one of its runs changes the rule; no days stops (deletes) the rule.
     */
    private fun setRepeat(a: JsonObject, at: String, atMs: Long): Result {
        val id = str(a, "id") ?: ""
        val task = s.liveTask(id) ?: return Result.rejected(if (s.task(id) == null) "not_found" else "deleted")
        val rule = a["rule"] as? JsonObject
        val ruleId = if (!isNullish(task["recurrence"]) && str(task, "parent_id") == null) id
            else str(task, "series_id")?.takeIf { r -> s.liveTask(r)?.let { !isNullish(it["recurrence"]) } == true }
        if (ruleId != null) {
            if (rule == null) Predictors.predict("task.delete", obj("id" to ruleId), s.view(at, atMs, device.id)).forEach(s::apply)
            else s.patch("tasks", ruleId, obj("recurrence" to rule + obj("mode" to "fixed"), "updated_at" to at))
            return Result.OK
        }
        if (rule == null) return Result.OK
        if (str(task, "parent_id") != null) return Result.rejected("not_root", "only a top-level task repeats")
        val templateId = str(a, "templateId") ?: UUID.randomUUID().toString()
        if (s.task(templateId) != null) return Result.rejected("exists")
        copyTree(s, task, templateId, null, at, obj(
            "status" to "pending", "clarify" to "action", "scheduled_date" to null, "day_rank" to null,
            "recurrence" to rule + obj("mode" to "fixed"), "series_id" to null, "completed_at" to null,
        ))
        s.patch("tasks", id, obj("series_id" to templateId, "updated_at" to at))
        return Result.OK
    }

    companion object {
        /** The server's HLC node. */
        const val SERVER_NODE = "00server"
    }
}

/** Copies [src] and its live subtree under new ids (the root's is [newId]), [over] laid on the root. */
internal fun copyTree(s: Space, src: JsonObject, newId: String, parent: String?, at: String, over: JsonObject) {
    val keep = src + obj(
        "id" to newId, "parent_id" to parent, "created_at" to at, "updated_at" to at, "deleted_at" to null,
        "completed_at" to null, "note_rev" to 0, "flagged" to false,
    )
    s.put("tasks", if (parent == null) keep + over else keep + obj("status" to "pending", "series_id" to null, "recurrence" to null))
    for (c in s.children(str(src, "id") ?: return)) copyTree(s, c, UUID.randomUUID().toString(), newId, at, over)
}

/** Each live rule gets its run on [now]'s date when the rule falls on that day. */
internal fun spawnOccurrences(s: Space, now: Long) {
    val today = s.dateOf(now)
    val rules = s.tasks().filter { str(it, "parent_id") == null && it["recurrence"] is JsonObject && isNullish(it["deleted_at"]) }
    for (rule in rules) {
        val rid = str(rule, "id") ?: continue
        val created = parseWireMs(str(rule, "created_at"))?.let(s::dateOf) ?: today
        if (created > today || !fallsOn(rule["recurrence"] as JsonObject, today)) continue
        val has = s.tasks().any { str(it, "series_id") == rid && str(it, "parent_id") == null && str(it, "scheduled_date") == today.toString() }
        if (has) continue
        val at = isoMicro(now)
        val rank = s.view(at, now, "").maxDayRank(today.toString(), null) + 1
        copyTree(s, rule, UUID.randomUUID().toString(), null, at, obj(
            "status" to "pending", "clarify" to "action", "scheduled_date" to today.toString(), "day_rank" to rank,
            "recurrence" to null, "series_id" to rid,
        ))
    }
}

/** A rule's recurrence ({"freq":"daily"} or weekly with Sunday-based byday) covers [d]. */
private fun fallsOn(r: JsonObject, d: LocalDate): Boolean = when (str(r, "freq")) {
    "daily" -> true
    else -> (r["byday"] as? JsonArray)?.any { long(it)?.toInt() == d.dayOfWeek.value % 7 } == true
}

/**
 * Keeps one `reminders` row per task that asks for one: at remind_at, else remind_offset_min minutes
 * from the start of its day, else remind_before minutes before its scheduled time. A row no task asks
 * for any more is cancelled. Rows already fired stay as they are until the time changes.
 */
internal fun planReminders(s: Space, now: Long) {
    val at = isoMicro(now)
    val zone = s.zone()
    for (t in s.tasks().toList()) {
        val tid = str(t, "id") ?: continue
        val rid = "rem-$tid"
        val open = isNullish(t["deleted_at"]) && isNullish(t["recurrence"]) && str(t, "status") !in setOf("done", "dropped")
        val date = str(t, "scheduled_date")?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val time = str(t, "scheduled_time")?.let { runCatching { LocalTime.parse(it.take(5)) }.getOrNull() }
        val fire: Long? = if (!open) null else parseWireMs(str(t, "remind_at"))
            ?: long(t["remind_offset_min"])?.let { off -> date?.atStartOfDay(zone)?.toInstant()?.toEpochMilli()?.plus(off * 60_000) }
            ?: if (bool(t["remind"]) == true && date != null && time != null)
                date.atTime(time).atZone(zone).toInstant().toEpochMilli() - (long(t["remind_before"]) ?: 0) * 60_000
            else null
        val cur = s.get("reminders", rid)
        if (fire == null) {
            if (cur != null && str(cur, "status") == "scheduled") s.patch("reminders", rid, obj("status" to "cancelled", "updated_at" to at))
            continue
        }
        val title = str(t, "title") ?: ""
        if (cur != null && parseWireMs(str(cur, "fire_at")) == fire && str(cur, "title") == title && str(cur, "status") != "cancelled") continue
        s.put("reminders", obj(
            "id" to rid, "created_at" to (cur?.get("created_at") ?: at), "updated_at" to at, "deleted_at" to null,
            "kind" to "due", "task_id" to tid, "fire_at" to isoMicro(fire), "anchor_tz" to s.tz(), "rrule" to null,
            "status" to "scheduled", "channels" to listOf("app"), "snoozed_until" to null,
            "body" to title, "title" to title, "detail" to time?.toString(),
            "actions" to DUE_ACTIONS.toString(), "version" to (long(cur?.get("version")) ?: 0) + 1,
        ))
    }
}

/** The buttons of a due reminder; their ids are what /api/prompts/act does. */
internal val DUE_ACTIONS = JsonArray(listOf(
    obj("id" to "start", "label" to "Start"), obj("id" to "done", "label" to "Done"), obj("id" to "snooze", "label" to "Snooze 10 min"),
))
