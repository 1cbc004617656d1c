package live.today.app.sync

import java.time.LocalDate
import java.time.LocalTime
import java.time.OffsetDateTime
import java.time.ZoneId
import kotlin.math.floor
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import live.today.app.core.mondayOf

/** Optimistic predictions: one client mutation → the row ops to apply on a [LocalView], including
 *  the next live overlay. */
object Predictors {

    // Camel-case field names in task.update args → task columns.
    private val TASK_COLS = linkedMapOf(
        "title" to "title", "status" to "status", "clarify" to "clarify", "priority" to "priority",
        "pomodoros" to "pomodoros", "contextIds" to "context_ids", "dueDate" to "due_date",
        "deferDate" to "defer_date", "delegatedTo" to "delegated_to", "category" to "category",
        "intention" to "intention", "scheduledTime" to "scheduled_time", "rank" to "rank",
        "remind" to "remind", "remindBefore" to "remind_before",
        "remindOffsetMin" to "remind_offset_min",
        "rest" to "rest",
    )

    /**
     * Example: 7 → "0007". Values above 9999 keep all their digits.
     */
    private fun pad4(n: Int) = n.toString().padStart(4, '0')

    // Key presence: an explicit null entry counts as present.
    private fun JsonObject.has(k: String) = containsKey(k)

    private fun patch(t: String, key: String, p: JsonObject): RowOp = RowOp.Patch(t, key, p)

    /** Puts the live overlay row, or deletes it when [row] is null. */
    private fun overlay(row: JsonObject?): RowOp =
        if (row != null) RowOp.Put("live_overlay", "overlay", row) else RowOp.Del("live_overlay", "overlay")

    /** The live items off live_state — running + background. */
    private fun liveItems(v: LocalView): List<JsonObject> {
        val data = v.firstRow("live_state")?.get("data") as? JsonObject ?: return emptyList()
        return buildList {
            (data["running"] as? JsonObject)?.let { add(it) }
            (data["background"] as? JsonArray)?.forEach { (it as? JsonObject)?.let(::add) }
        }
    }

    /** Whether the running live item is marked auto; any local overlay makes this false. */
    private fun frontIsAuto(v: LocalView): Boolean {
        if (v.overlay != null) return false
        val data = v.firstRow("live_state")?.get("data") as? JsonObject ?: return false
        val running = data["running"] as? JsonObject
        return bool(running?.get("auto")) == true
    }

    private fun frontIsRestTimer(v: LocalView): Boolean {
        v.overlay?.let { return str(it, "state") == "rest" } // a local overlay takes precedence over live_state
        val data = v.firstRow("live_state")?.get("data") as? JsonObject ?: return false
        return !isNullish((data["running"] as? JsonObject)?.get("restTimer"))
    }

    /** The task of a session — its focus_sessions row, else the live item carrying that session. */
    private fun sessionTask(v: LocalView, sessionId: String): String? {
        // A focus_sessions row without a task_id also falls through to the live items.
        val id = v.get("focus_sessions", sessionId)?.let { str(it, "task_id") } ?: liveItems(v)
            .firstOrNull { str(it, "sessionId") == sessionId }?.let { str(it, "taskId") }
        return id
    }

    // ── subtree / leaf search ──

    private fun id(r: JsonObject) = str(r, "id") ?: ""

    /** All rows of the subtree rooted at [id] (root first). */
    fun subtree(v: LocalView, id: String): List<JsonObject> {
        // The walk has no visited set and relies on parent links forming no cycle. predictMove
        // refuses moves that would create one.
        val root = v.get("tasks", id) ?: return emptyList()
        val out = ArrayList<JsonObject>()
        out.add(root)
        fun walk(s: String) {
            for (c in v.children(s)) { out.add(c); walk(id(c)) }
        }
        walk(id)
        return out
    }

    /** A leaf with its effective scheduled date: its own, else the nearest ancestor's; empty reads as null. */
    data class Leaf(val row: JsonObject, val eff: String?)

    /** All leaves of the subtree rooted at [rootId], each with its effective scheduled date. */
    fun leaves(v: LocalView, rootId: String): List<Leaf> {
        val root = v.get("tasks", rootId)
        val out = ArrayList<Leaf>()
        fun walk(s: String, inherited: String?) {
            for (c in v.children(s)) {
                // The child's own value wins even when it is empty, so an empty own date reads as
                // null and does not fall back to the ancestor's date.
                val eff = (str(c, "scheduled_date") ?: inherited)?.takeIf { it.isNotEmpty() }
                // Nodes with children are descended into, not returned. Only leaves are collected,
                // in children order.
                if (v.children(id(c)).isEmpty()) out.add(Leaf(c, eff)) else walk(id(c), eff)
            }
        }
        /**
         * A missing root seeds a null date, but its children are still walked.
         */
        walk(rootId, root?.let { str(it, "scheduled_date") })
        return out
    }

    /** The current leaf of a subtree: an in_progress leaf (latest updated_at), else the first
     *  pending leaf not scheduled in the future. */
    fun nextLeaf(v: LocalView, rootId: String): String? {
        val ls = leaves(v, rootId)
        val inProgress = ls.filter { str(it.row, "status") == "in_progress" }
            .sortedWith { a, b -> (str(b.row, "updated_at") ?: "").compareTo(str(a.row, "updated_at") ?: "") }
        inProgress.firstOrNull()?.let { return id(it.row) }
        // Dates compare as yyyy-MM-dd strings. A leaf with no effective date counts as due.
        val pending = ls.firstOrNull { str(it.row, "status") == "pending" && !(it.eff != null && it.eff > v.today) }
        return pending?.let { id(it.row) }
    }

    /** A day-list rank appended at the end: max over the day + 1. */
    private fun nextDayRank(v: LocalView, date: String, except: String?): JsonPrimitive =
        numberJson(v.maxDayRank(date, except) + 1)

    // ── timezone fold for entry.add ──

    /** A wall-clock (date + HH:mm or 24:00) in [tz] → epoch ms; unparsable parts fall back to defaults. */
    fun zonedToUtc(date: String, hhmm: String, tz: String): Long {
        // An unknown zone id falls back to Asia/Shanghai, and an unparsable date falls back to
        // 1970-01-01.
        val zone = runCatching { ZoneId.of(tz) }.getOrDefault(ZoneId.of("Asia/Shanghai"))
        val d = runCatching { LocalDate.parse(date) }.getOrDefault(LocalDate.of(1970, 1, 1))
        // LocalTime.parse rejects "24:00", so it is mapped to the start of the next day in the
        // zone.
        return if (hhmm == "24:00") {
            d.plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli()
        } else {
            val time = runCatching { LocalTime.parse(hhmm) }.getOrDefault(LocalTime.MIDNIGHT)
            // For a local time that falls in a DST gap, java.time shifts it forward. In an overlap
            // it takes the earlier offset.
            d.atTime(time).atZone(zone).toInstant().toEpochMilli()
        }
    }

    // ── new task row with defaults ──

    /** A full task row with defaults, then [fields] laid over it. */
    fun newTaskRow(v: LocalView, fields: JsonObject): JsonObject = obj(
        "id" to "", "created_at" to v.at, "updated_at" to v.at, "deleted_at" to null,
        "title" to "", "note" to "", "status" to "inbox", "clarify" to null,
        "context_ids" to JsonArray(emptyList()), "priority" to null, "pomodoros" to null,
        "defer_date" to null, "defer_time" to null, "due_date" to null, "due_is_hard" to false,
        "scheduled_date" to null, "scheduled_time" to null, "day_rank" to null, "intention" to null,
        "delegated_to" to null, "waiting_since" to null, "flagged" to false, "recurrence" to null,
        "series_id" to null, "rank" to "", "completed_at" to null, "category" to null,
        "parent_id" to null, "remind" to false, "remind_before" to 0, "remind_at" to null,
        "remind_offset_min" to null,
        "note_rev" to 0, "changed_by" to null, "version" to 0,
    ) + fields

    /** An ISO offset date-time → epoch ms; null when unparsable. */
    private fun zonedMs(s: String): Long? =
        runCatching { OffsetDateTime.parse(s).toInstant().toEpochMilli() }.getOrNull()

    // ── task.update ──

    private fun predictTaskUpdate(v: LocalView, id: String, f: JsonObject): List<RowOp> {
        val row = v.get("tasks", id)
        // A missing or soft-deleted task predicts nothing.
        if (row == null || !isNullish(row["deleted_at"])) return emptyList()
        val p = linkedMapOf<String, JsonElement>("updated_at" to JsonPrimitive(v.at))
        // has() is true for an explicit null, so {"dueDate": null} clears due_date. The !! cannot
        // fail because the key is present.
        for ((field, col) in TASK_COLS) if (f.has(field)) p[col] = f[field]!!
        val intention = f["intention"]
        // An object intention is cut down to these four keys, with absent ones set to null. A
        // non-object value stays as copied by the loop.
        if (f.has("intention") && intention is JsonObject) {
            p["intention"] = obj(
                "cueKind" to (intention["cueKind"] ?: JsonNull),
                "cueText" to (intention["cueText"] ?: JsonNull),
                "afterTaskId" to (intention["afterTaskId"] ?: JsonNull),
                "rehearsedAt" to (intention["rehearsedAt"] ?: JsonNull),
            )
        }
        if (f.has("scheduledDate")) { // a date → append to that day, no date → clear both
            val date = str(f["scheduledDate"])
            p["scheduled_date"] = date?.let { JsonPrimitive(it) } ?: JsonNull
            // The task's own current day_rank is excluded, so re-dating a task appends it after
            // the others. Example: the day's max of 3 gives 4.
            p["day_rank"] = date?.let { nextDayRank(v, it, id) } ?: JsonNull
        }
        if (f.has("remindAt")) {
            // an unparsable or missing date clears remind_at
            p["remind_at"] = str(f["remindAt"])?.let(::zonedMs)?.let { JsonPrimitive(isoMicro(it)) } ?: JsonNull
        }
        when { // a concrete fire time or offset turns the plain remind flag off
            (f.has("remindAt") && !isNullish(f["remindAt"])) ||
                (f.has("remindOffsetMin") && !isNullish(f["remindOffsetMin"])) -> p["remind"] = JsonPrimitive(false)
            // Reached only when neither remindAt nor remindOffsetMin carries a value. When one
            // does, the first branch overwrites any remind:true copied from fields with false.
            bool(f["remind"]) == true -> { // remind:true without a new fire time clears any stale one
                p["remind_at"] = JsonNull; p["remind_offset_min"] = JsonNull
            }
        }
        if (f.has("status")) { // completed_at: set on done (kept if already set), cleared otherwise
            p["completed_at"] = if (str(f["status"]) == "done") {
                // An existing non-null completed_at is kept. A missing or null one becomes now.
                row["completed_at"]?.let { if (isNullish(it)) JsonPrimitive(v.at) else it } ?: JsonPrimitive(v.at)
            } else JsonNull
        }
        val out = ArrayList<RowOp>()
        // This runs after the scheduledDate step, so a flag overrides any scheduledDate given in
        // the same call. flagged:false leaves the other tasks alone.
        if (bool(f["flagged"]) == true) { // only one task stays flagged: unflag the others, schedule this one today
            for (fid in v.flaggedIds()) if (fid != id) out.add(patch("tasks", fid, obj("flagged" to false)))
            p["scheduled_date"] = JsonPrimitive(v.today)
            p["day_rank"] = nextDayRank(v, v.today, id)
        }
        // The target's patch comes last, after the other tasks are unflagged.
        out.add(patch("tasks", id, JsonObject(p)))
        return out
    }

    // ── task.move ──

    private fun predictMove(v: LocalView, id: String, parentId: String?, index: Int): List<RowOp> {
        val node = v.get("tasks", id)
        if (node == null || !isNullish(node["deleted_at"])) return emptyList()
        // Neither the old siblings nor the new ones are renumbered here.
        if (parentId == null) // becomes a root: parent cleared, rank left as is
            return listOf(patch("tasks", id, obj("parent_id" to null, "updated_at" to v.at)))
        // subtree includes the node itself, so moving a task under itself is refused as well.
        if (subtree(v, id).any { id(it) == parentId }) return emptyList() // cycle guard
        // The moved node is left out before the index is applied. Example: siblings [a,b,c],
        // moving b to index 2 gives [a,c] and then [a,c,b], ranked "0001", "0002", "0003".
        val siblings = v.children(parentId).filterNot { id(it) == id }
        // An out-of-range index is clamped, so a negative index puts the node first and an
        // oversized one puts it last.
        val at = index.coerceIn(0, siblings.size)
        val ordered = siblings.subList(0, at) + node + siblings.subList(at, siblings.size)
        return ordered.mapIndexed { i, r ->
            val rank = pad4(i + 1)
            // Only the moved node gets parent_id and updated_at. Its siblings get only a fresh
            // rank.
            if (id(r) == id) {
                patch("tasks", id(r), obj("parent_id" to parentId, "rank" to rank, "updated_at" to v.at))
            } else patch("tasks", id(r), obj("rank" to rank))
        }
    }

    /** The leading integer of a rank string, clamped to the Int range; 0 when there is none. */
    private fun leadingInt(s: String?): Int {
        // Leading whitespace and a sign are allowed. "0012" reads as 12 and "x" as 0, and a null
        // input reads as "0", which is 0.
        val m = Regex("""^\s*([+-]?\d+)""").find(s ?: "0") ?: return 0
        // An over-long digit run is clamped instead of overflowing the Int.
        val n = m.groupValues[1].toBigInteger()
            .coerceIn(Int.MIN_VALUE.toBigInteger(), Int.MAX_VALUE.toBigInteger())
        return n.toInt()
    }

    /** One client mutation → the row ops to apply locally plus the next live overlay. An unknown
     *  or unfulfillable kind predicts nothing. */
    fun predict(name: String, args: JsonElement, v: LocalView): List<RowOp> {
        // Args that are not an object are treated as empty.
        val a = args as? JsonObject ?: JsonObject(emptyMap())
        val id = str(a, "id") ?: "" // the client-minted id; '' if absent
        return when (name) {
            // ── live timer ──
            "timer.start" -> {
                val taskId = str(a, "taskId") ?: ""
                if (v.get("tasks", taskId) == null) emptyList()
                else {
                    // A parent runs on its current leaf. leafId is null when nextLeaf finds no
                    // eligible leaf.
                    val leaf = if (v.children(taskId).isNotEmpty()) nextLeaf(v, taskId) else taskId
                    // a missing, null or empty-string mode is left out
                    val runningMode: JsonElement? = a["mode"]?.takeIf { present -> !isNullish(present) }?.let {
                        if (it is JsonPrimitive && it.isString && it.content.isEmpty()) null else it
                    }
                    // Runs in parallel when asked to, or when the running live item is auto and no
                    // local overlay exists.
                    listOf(overlay(obj(
                        "taskId" to taskId, "leafId" to leaf, "state" to "running", "since" to v.at,
                    ).withMode(runningMode).withParallel(bool(a["parallel"]) == true || frontIsAuto(v))))
                }
            }
            "timer.pause" -> listOf(overlay(obj("taskId" to str(a, "taskId"), "state" to "paused", "at" to v.at)))
            "timer.front" -> listOf(overlay(obj("taskId" to str(a, "taskId"), "state" to "front", "at" to v.at)))
            "timer.cancel" -> listOf(overlay(obj("state" to "cancelled", "taskId" to str(a, "taskId"), "at" to v.at)))
            "timer.next" -> {
                val root = str(a, "rootId") ?: ""
                val front = v.overlay
                // the finished leaf: given, else the live item's, else the running overlay's, else the latest in_progress leaf
                val freshname = str(a, "leafId")
                    ?: liveItems(v).firstOrNull { str(it, "taskId") == root }?.let { str(it, "leafId") }
                    ?: front?.takeIf { f ->
                        str(f, "state") == "running" && str(f, "taskId") == root
                    }?.let { str(it, "leafId") }
                    ?: leaves(v, root).map { it.row }.filter { str(it, "status") == "in_progress" }
                        .sortedWith { x, y ->
                            (str(y, "updated_at") ?: "").compareTo(str(x, "updated_at") ?: "")
                        }.firstOrNull()?.let { str(it, "id") }
                // If no finished leaf is found, or it is not in the view, nothing is predicted.
                val leaf = freshname?.let { v.get("tasks", it) }
                if (leaf == null || freshname == null) emptyList()
                else buildList {
                    // A leaf that is already done keeps its completed_at. The stepDone overlay is
                    // emitted anyway.
                    if (str(leaf, "status") != "done")
                        add(patch("tasks", freshname, obj("status" to "done", "completed_at" to v.at)))
                    add(overlay(obj("state" to "stepDone", "taskId" to root, "leafId" to freshname, "at" to v.at)))
                }
            }
            // ── rest ──
            "rest.start" -> {
                if (frontIsRestTimer(v)) emptyList() // one rest at a time — a second start is a no-op
                else {
                    val secs = num(a["seconds"])
                        ?: num(v.firstRow("settings")?.get("default_break_seconds"))
                        ?: 300.0 // five minutes when neither args nor settings give one
                    listOf(overlay(obj(
                        "state" to "rest", "since" to v.at, "targetSeconds" to numberJson(secs),
                    ).withParallel(frontIsAuto(v))))
                }
            }
            "rest.end" -> listOf(overlay(obj("state" to "restEnded", "at" to v.at)))
            "rest.cancel" -> listOf(overlay(obj("state" to "restCancelled", "at" to v.at)))
            // ── focus ──
            "focus.rest", "focus.endBreak" -> {
                val sessionId = str(a, "sessionId") ?: ""
                listOf(overlay(obj(
                    "state" to if (name == "focus.rest") "break" else "breakOver",
                    "taskId" to sessionTask(v, sessionId), "sessionId" to sessionId,
                    // focus.rest carries `since` (the break start), endBreak `at`
                    (if (name == "focus.rest") "since" else "at") to v.at,
                )))
            }
            "focus.stop" -> {
                val sessionId = str(a, "sessionId") ?: ""
                listOf(overlay(obj(
                    "state" to "idle", "taskId" to sessionTask(v, sessionId), "sessionId" to sessionId,
                    "at" to v.at,
                )))
            }
            // ── tasks ──
            "task.create" -> {
                val date = str(a, "date")
                val parentId = str(a, "parentId")
                val actionable = date != null || parentId != null // a dated or child task arrives clarified
                // A root task gets an empty rank. A child gets one more than the largest leading
                // integer over allChildren, padded to four digits. Example: ranks "0003" and
                // "0010" give "0011".
                val rank = if (parentId == null) "" else pad4(
                    v.allChildren(parentId).fold(0) { m, r ->
                        maxOf(m, leadingInt(if (isNullish(r["rank"])) null else SyncSpec.keyPart(r["rank"])))
                    } + 1)
                val row = newTaskRow(v, obj(
                    "id" to id, "title" to (a["title"] ?: JsonNull),
                    "status" to (if (actionable) "pending" else "inbox"),
                    "clarify" to (if (actionable) "action" else null),
                    "scheduled_date" to date, "day_rank" to date?.let { nextDayRank(v, it, null) },
                    "parent_id" to parentId, "rank" to rank, "scheduled_time" to (a["time"] ?: JsonNull),
                    "pomodoros" to (a["pomodoros"] ?: JsonNull),
                    "category" to (a["category"] ?: JsonNull),
                ))
                listOf(RowOp.Put("tasks", id, row))
            }
            "task.update" -> predictTaskUpdate(v, id, a["fields"] as? JsonObject ?: JsonObject(emptyMap()))
            "task.complete" -> {
                val tree = subtree(v, id)
                if (tree.isEmpty() || !isNullish(tree[0]["deleted_at"])) emptyList()
                else {
                    buildList {
                        // Done and dropped rows are left untouched, including their completed_at.
                        for (r in tree.filter { str(it, "status") != "done" && str(it, "status") != "dropped" }) {
                            val rid = id(r)
                            val completed = r["completed_at"]?.takeIf { !isNullish(it) } ?: JsonPrimitive(v.at)
                            add(patch("tasks", rid,
                                obj("status" to "done", "completed_at" to completed, "updated_at" to v.at)))
                        }
                        // Completing the task stops the live timer when any live item or the overlay
                        // runs on a row of its subtree.
                        val treeIds = tree.mapNotNull { str(it, "id") }.toHashSet()
                        val front = v.overlay
                        fun runsUnder(x: JsonObject?) = x != null && listOf("taskId", "leafId")
                            .any { k -> str(x, k)?.let { it in treeIds } ?: false }
                        // Either match yields the same single idle overlay. Live items are checked
                        // first.
                        if (liveItems(v).any(::runsUnder)) {
                            add(overlay(obj("state" to "idle", "taskId" to id, "at" to v.at)))
                        } else if (runsUnder(front)) {
                            add(overlay(obj("state" to "idle", "taskId" to id, "at" to v.at)))
                        }
                    }
                }
            }
            "task.delete" -> {
                val existing = v.get("tasks", id)
                // A task that is not in the view predicts nothing either way, because its subtree
                // is empty. Every row of the subtree gets the same deleted_at, which task.restore
                // matches on.
                if (!isNullish(existing?.get("deleted_at"))) emptyList()
                else subtree(v, id).map { s ->
                    patch("tasks", id(s), obj("deleted_at" to v.at, "updated_at" to v.at))
                }
            }
            "task.move" -> {
                val parentId = str(a, "parentId")
                predictMove(v, id, parentId, num(a["index"])?.toInt() ?: 0)
            }
            "task.restore" -> {
                val existing = v.get("tasks", id)
                // Only a deleted task can be restored. The root's patch sets no updated_at.
                if (existing == null || isNullish(existing["deleted_at"])) emptyList()
                else {
                    // the descendants that were deleted with it: exactly the same deleted_at
                    val at = existing["deleted_at"]
                    buildList {
                        add(patch("tasks", id, obj("deleted_at" to null)))
                        fun walk(pid: String) {
                            // A child with a different deleted_at was deleted on its own, so it
                            // stays deleted and its subtree is not walked.
                            for (c in v.allChildren(pid).filter { it["deleted_at"] == at }) {
                                add(patch("tasks", id(c), obj("deleted_at" to null))); walk(id(c))
                            }
                        }
                        walk(id)
                    }
                }
            }
            "task.reorder" -> {
                val ids = (a["ids"] as? JsonArray)?.mapNotNull { str(it) } ?: emptyList()
                if (str(a, "scope") == "day") {
                    // day scope: rewrite scheduled_date + day_rank on the ids that exist, in the given order
                    val date = str(a, "date")
                    // A duplicate keeps its first position. day_rank is a plain 1-based number,
                    // unlike the padded rank strings, and a missing date writes null.
                    ids.distinct().filter { v.get("tasks", it) != null }.mapIndexed { i, oid ->
                        patch("tasks", oid, obj("scheduled_date" to date, "day_rank" to i + 1))
                    }
                } else {
                    val parentId = str(a, "parentId") ?: ""
                    val existing = v.children(parentId).map { id(it) }
                    // Ids that are not current children of parentId are ignored.
                    val list = ids.filter { it in existing }.distinct()
                    val cursor = list.iterator()
                    // Children not named in ids keep their slots, and the named ones refill their
                    // own slots in the given order. Example: children [a,b,c,d] with ids [d,b]
                    // give [a,d,c,b].
                    val ro = existing.map { eid ->
                        if (eid in list) cursor.next() else eid
                    }
                    ro.mapIndexed { i, oid -> patch("tasks", oid, obj("rank" to pad4(i + 1))) }
                }
            }
            "task.setRepeat" -> {
                val node = v.get("tasks", id)
                // Only a task that already recurs is predicted. Turning repeat on for a plain task
                // predicts nothing.
                if (node == null || isNullish(node["recurrence"])) emptyList()
                else {
                    val rule = a["rule"]
                    // an object rule gets mode "fixed"; anything else clears the recurrence
                    listOf(patch("tasks", id, obj("recurrence" to (rule as? JsonObject)?.let { it + obj("mode" to "fixed") })))
                }
            }
            "task.noteSet" -> {
                val existing = v.get("tasks", id)
                if (existing == null || !isNullish(existing["deleted_at"])) emptyList()
                else {
                    val rev = long(existing["note_rev"]) ?: 0L
                    // A missing html differs from any stored note, so it counts as a change.
                    val changed = a["html"] != existing["note"] // note_rev only moves on a real change
                    listOf(patch("tasks", id, obj(
                        "note" to (a["html"] ?: JsonNull),
                        "note_rev" to if (changed) rev + 1 else rev, "updated_at" to v.at,
                    )))
                }
            }
            "task.noteAppend" -> {
                val existing = v.get("tasks", id)
                if (existing == null || !isNullish(existing["deleted_at"])) emptyList()
                else {
                    val appended = SyncSpec.keyPart(existing["note"]) + SyncSpec.keyPart(a["html"])
                    // Unlike noteSet, an append always moves note_rev.
                    val rev = (long(existing["note_rev"]) ?: 0L) + 1
                    listOf(patch("tasks", id,
                        obj("note" to appended, "note_rev" to rev, "updated_at" to v.at)))
                }
            }
            "reminder.create" -> // a custom reminder firing at `at`
                listOf(RowOp.Put("reminders", id, obj(
                    "id" to id, "created_at" to v.at, "updated_at" to v.at, "deleted_at" to null,
                    "kind" to "custom", "task_id" to (a["taskId"] ?: JsonNull), "fire_at" to (a["at"] ?: JsonNull),
                    "anchor_tz" to "Asia/Shanghai", "rrule" to null, "status" to "scheduled",
                    "channels" to listOf("desktop", "weixin", "web-push"), "snoozed_until" to null,
                    "body" to (a["text"] ?: JsonNull), "version" to 0,
                )))
            "entry.add" -> {
                val start = str(a, "date") ?: v.today
                val s = zonedToUtc(start, str(a, "start") ?: "00:00", v.tz)
                val endDay = str(a, "endDate") ?: start
                // With no end and no endDate, the end is 00:00 on the start day. That is never
                // after the start, so no entry is predicted.
                val e = zonedToUtc(endDay, str(a, "end") ?: "00:00", v.tz)
                val rest = bool(a["rest"]) == true
                val entryTaskId = a["taskId"]?.takeUnless { isNullish(it) }
                // an unlabeled, unbound rest entry gets the default rest label
                val labelTrim = if (isNullish(a["label"])) "" else SyncSpec.keyPart(a["label"])
                var label = labelTrim.trim()
                if (label.isEmpty() && rest && entryTaskId == null) label = "休息"
                // A zero-length or reversed span predicts nothing.
                if (e <= s) emptyList()
                else listOf(RowOp.Put("time_entries", id, obj(
                    "id" to id, "created_at" to v.at, "updated_at" to v.at, "deleted_at" to null,
                    "task_id" to (entryTaskId ?: JsonNull), "label" to label,
                    "started_at" to isoMicro(s), "ended_at" to isoMicro(e),
                    "source" to "manual", "note" to "", "session_id" to null, "version" to 0, "rest" to rest,
                )))
            }
            "focus.switchMode" -> { // only an existing overlay gets the new mode
                val front = v.overlay
                if (front == null) emptyList() else listOf(overlay(front + obj("mode" to (a["mode"] ?: JsonNull))))
            }
            "settings.set" -> { // map each given setting onto its settings column
                // With no settings row, predict returns no ops at once.
                val row = v.firstRow("settings") ?: return emptyList()
                val ui = a["ui"] as? JsonObject ?: JsonObject(emptyMap())
                val focus = a["focus"] as? JsonObject ?: JsonObject(emptyMap())
                val sets = LinkedHashMap<String, JsonElement>()
                if (ui.has("lang")) sets["ui_lang"] = ui["lang"]!!
                if (ui.has("theme")) sets["ui_theme"] = ui["theme"]!!
                if (ui.has("bg")) sets["ui_bg"] = ui["bg"]!!
                // Minutes round half up, then convert to seconds. Example: 24.5 → 25 → 1500.
                num(focus["workMinutes"])?.let { sets["default_work_seconds"] = JsonPrimitive(floor(it + 0.5).toLong() * 60) }
                num(focus["breakMinutes"])?.let { sets["default_break_seconds"] = JsonPrimitive(floor(it + 0.5).toLong() * 60) }
                if (focus.has("mode")) sets["default_mode"] = focus["mode"]!!
                if (a.has("tz")) sets["anchor_tz"] = a["tz"]!!
                if (sets.isEmpty()) emptyList() else listOf(patch("settings", str(row, "owner_id") ?: "", JsonObject(sets)))
            }
            "review.save" -> { // create or update the review by `id`
                val existing = v.get("weekly_reviews", id)
                // Only a yyyy-MM-dd shaped weekStart is accepted, and it is passed through
                // mondayOf. Anything else reads as null.
                val weekStart = str(a, "weekStart")?.takeIf { it.matches(Regex("""\d{4}-\d{2}-\d{2}""")) }
                    ?.let { runCatching { mondayOf(LocalDate.parse(it)).toString() }.getOrNull() }
                val body = obj(
                    "note" to (a["note"]?.takeUnless { isNullish(it) } ?: JsonPrimitive("")),
                    "plan" to (a["plan"]?.takeUnless { isNullish(it) } ?: JsonPrimitive("")),
                    "steps" to (a["steps"]?.takeUnless { isNullish(it) } ?: JsonArray(emptyList())),
                    "updated_at" to v.at,
                ).let { b -> if (v.deviceId.isNotEmpty()) b + obj("author_device_id" to v.deviceId) else b }
                // An update stamps completed_at on every save. It overwrites week_start only when
                // a valid one is given.
                if (existing != null) listOf(patch("weekly_reviews", id,
                    body + obj("completed_at" to v.at) + (weekStart?.let { obj("week_start" to it) } ?: JsonObject(emptyMap()))))
                else {
                    // A new review without a valid weekStart takes the week of today.
                    val ws = weekStart ?: runCatching { mondayOf(LocalDate.parse(v.today)).toString() }.getOrNull()
                    val row = obj(
                        "id" to id, "created_at" to v.at, "deleted_at" to null,
                        "title" to "", "started_at" to v.at,
                        "completed_at" to v.at, "version" to 0,
                    ) + body + obj("week_start" to ws)
                    listOf(RowOp.Put("weekly_reviews", id, row))
                }
            }
            else -> emptyList()
        }
    }

    /**
     * mode is added only when non-null, and parallel only when true, so the keys are otherwise
     * absent rather than null or false.
     */
    private fun JsonObject.withMode(mode: JsonElement?) = if (mode == null) this else this + obj("mode" to mode)
    private fun JsonObject.withParallel(p: Boolean) = if (!p) this else this + obj("parallel" to JsonPrimitive(true))
}
