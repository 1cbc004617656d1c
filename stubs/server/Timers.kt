// The backend's stand-in (stubs/, not part of the app): the server's timer truth in live_state.data,
// with the time_entries and focus_sessions rows behind it.
package live.today.stub

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import live.today.app.sync.Predictors
import live.today.app.sync.bool
import live.today.app.sync.isNullish
import live.today.app.sync.isoMicro
import live.today.app.sync.long
import live.today.app.sync.obj
import live.today.app.sync.parseWireMs
import live.today.app.sync.str

/** One live item (running or background) or paused entry, as live_state.data holds it. */
typealias Item = LinkedHashMap<String, JsonElement>

/**
 * The live state of [s] at the moment [atMs], changed by the timer commands and saved back to the
 * live_state row (timingRev + 1) by [save]. Items keep the id of their open time entry under
 * "entryId", which the client does not read.
 */
class Timers(private val s: Space, private val atMs: Long) {
    private val at = isoMicro(atMs)
    private val data = s.liveData()
    var running: Item? = (data["running"] as? JsonObject)?.let { Item(it) }
    val background: MutableList<Item> = items(data["background"])
    val paused: MutableList<Item> = items(data["paused"])
    var next: JsonElement? = data["next"]?.takeUnless { isNullish(it) }
    private var changed = false

    private fun items(e: JsonElement?): MutableList<Item> =
        (e as? JsonArray)?.mapNotNull { (it as? JsonObject)?.let { o -> Item(o) } }?.toMutableList() ?: mutableListOf()

    /** The task an item times: a step's leaf, else its task. */
    fun timed(i: Item): String? = str(JsonObject(i), "leafId") ?: str(JsonObject(i), "taskId")
    private fun isRest(i: Item) = !isNullish(i["restTimer"])
    private fun auto(i: Item) = bool(i["auto"]) == true

    /** The item times [id], runs it as a root, or times a task under it. */
    fun isFor(i: Item, id: String): Boolean {
        val t = timed(i) ?: return false
        if (t == id || str(JsonObject(i), "taskId") == id) return true
        var p = str(s.task(t), "parent_id")
        var hops = 0
        while (p != null && hops++ < 64) {
            if (p == id) return true
            p = str(s.task(p), "parent_id")
        }
        return false
    }

    val timing: Boolean get() = running != null || background.isNotEmpty()

    /** Writes the state back when anything changed; tracks when timing stopped. */
    fun save() {
        if (!changed) return
        val rev = (long(data["timingRev"]) ?: 0L) + 1
        s.put("live_state", obj(
            "owner_id" to s.id,
            "data" to obj(
                "timingRev" to rev,
                "running" to running?.let { JsonObject(it) },
                "background" to JsonArray(background.map { JsonObject(it) }),
                "paused" to JsonArray(paused.map { JsonObject(it) }),
                "next" to next,
            ),
        ))
        s.idleSince = if (timing) null else (s.idleSince ?: atMs)
    }

    // ---- entries and sessions ----

    private fun openEntry(taskId: String?, label: String, rest: Boolean, sessionId: String?): String {
        val id = UUID.randomUUID().toString()
        s.put("time_entries", obj(
            "id" to id, "created_at" to at, "updated_at" to at, "deleted_at" to null, "task_id" to taskId,
            "label" to label, "started_at" to at, "ended_at" to null, "source" to "timer", "note" to "",
            "session_id" to sessionId, "version" to 0, "rest" to rest,
        ))
        return id
    }

    private fun closeEntry(i: Item) {
        val id = str(i["entryId"]) ?: return
        val e = s.get("time_entries", id) ?: return
        if (!isNullish(e["ended_at"])) return
        val started = parseWireMs(str(e, "started_at")) ?: atMs
        // An entry that never lasted is dropped rather than closed.
        if (atMs <= started) s.patch("time_entries", id, obj("deleted_at" to at, "updated_at" to at))
        else s.patch("time_entries", id, obj("ended_at" to at, "updated_at" to at))
    }

    private fun discardEntry(i: Item) {
        val id = str(i["entryId"]) ?: return
        s.patch("time_entries", id, obj("deleted_at" to at, "updated_at" to at))
    }

    private fun session(id: String?): JsonObject? =
        id?.let { s.get("focus_sessions", it) }?.takeIf { isNullish(it["deleted_at"]) }

    private fun newSession(taskId: String, mode: String): JsonObject {
        val row = obj(
            "id" to UUID.randomUUID().toString(), "task_id" to taskId, "mode" to mode, "phase" to "work",
            "phase_index" to (s.closedSeconds(taskId) / s.workSeconds() + 1), "planned_pomodoros" to long(s.task(taskId)?.get("pomodoros")),
            "completed_pomodoros" to 0, "work_seconds" to s.workSeconds(), "break_seconds" to s.breakSeconds(),
            "phase_elapsed_seconds" to 0, "started_at" to at, "deleted_at" to null,
        )
        s.put("focus_sessions", row)
        return row
    }

    private fun phaseLen(ses: JsonObject?, phase: String?): Int =
        if (phase == "break") long(ses?.get("break_seconds"))?.toInt() ?: s.breakSeconds()
        else long(ses?.get("work_seconds"))?.toInt() ?: s.workSeconds()

    /** Seconds spent in a running pomodoro item's current phase. */
    private fun phaseElapsed(i: Item): Long {
        val ses = session(str(i["sessionId"]))
        val ends = parseWireMs(str(i["phaseEndsAt"])) ?: return 0
        return (phaseLen(ses, str(i["phase"])) - (ends - atMs) / 1000).coerceAtLeast(0)
    }

    // ---- moving items ----

    /** Stops timing [i] and files it under paused, at the front. */
    private fun pause(i: Item) {
        closeEntry(i)
        val t = timed(i) ?: return
        val sid = str(i["sessionId"])
        if (str(i["mode"]) == "pomodoro") session(sid)?.let {
            s.patch("focus_sessions", str(it, "id")!!, obj("phase_elapsed_seconds" to phaseElapsed(i)))
        }
        paused.removeAll { str(it["taskId"]) == t }
        paused.add(0, Item(obj("taskId" to t, "seconds" to s.closedSeconds(t), "sessionId" to sid)))
    }

    /** The head of background comes to the front, marked auto. */
    private fun promote(): Item? = background.removeFirstOrNull()?.also { it["auto"] = JsonPrimitive(true) }

    /** A live item timing [taskId] from now: a step, a pomodoro or a stopwatch, resuming its paused entry. */
    private fun item(taskId: String, mode: String?): Item {
        val task = s.task(taskId)!!
        val was = paused.firstOrNull { str(it["taskId"]) == taskId }
        was?.let { paused.remove(it) }
        val title = str(task, "title") ?: ""
        if (str(task, "parent_id") != null) {
            val parent = str(task, "parent_id")!!
            val sib = s.children(parent)
            val at0 = sib.indexOfFirst { str(it, "id") == taskId }
            if (str(task, "status") == "pending") s.patch("tasks", taskId, obj("status" to "in_progress", "updated_at" to at))
            return Item(obj(
                "taskId" to s.rootOf(taskId), "leafId" to taskId, "mode" to "step", "since" to at, "startedAt" to at,
                "baseSeconds" to s.closedSeconds(taskId), "stepNo" to at0 + 1, "stepCount" to sib.size,
                "hasNext" to (if (at0 >= 0) sib.drop(at0 + 1) else emptyList())
                    .any { str(it, "status") != "done" && str(it, "status") != "dropped" },
                "crumb" to s.crumb(taskId), "label" to title,
                "entryId" to openEntry(taskId, title, s.isRest(taskId), null),
            ))
        }
        val pausedSes = session(str(was?.get("sessionId")))
        val m = when {
            s.isRest(taskId) -> "stopwatch"
            mode != null -> mode
            pausedSes != null -> str(pausedSes, "mode")
            else -> null
        } ?: if (str(s.settings, "default_mode") == "stopwatch") "stopwatch" else "pomodoro"
        val ses = pausedSes?.takeIf { str(it, "mode") == m } ?: newSession(taskId, m)
        val sid = str(ses, "id")!!
        val base = obj("taskId" to taskId, "mode" to m, "sessionId" to sid, "since" to at, "startedAt" to at, "label" to title)
        val i = if (m == "pomodoro") {
            val phase = str(ses, "phase") ?: "work"
            val left = phaseLen(ses, phase) - (long(ses["phase_elapsed_seconds"]) ?: 0)
            Item(base + obj(
                "phase" to phase, "phaseIndex" to (long(ses["phase_index"]) ?: 1), "baseSeconds" to 0,
                "phaseEndsAt" to isoMicro(atMs + left * 1000),
            ))
        } else Item(base + obj("baseSeconds" to s.closedSeconds(taskId)))
        val onBreak = str(i["phase"]) == "break"
        i["entryId"] = JsonPrimitive(
            if (onBreak) openEntry(null, REST_LABEL, true, sid) else openEntry(taskId, title, s.isRest(taskId), sid),
        )
        return i
    }

    /** What a new front replaced goes behind (parallel) or to paused; the undo record says which. */
    private fun replaceFront(parallel: Boolean): JsonObject? {
        val prev = running ?: return null
        running = null
        if (isRest(prev)) { closeEntry(prev); return null }
        val how = if (parallel) {
            prev["auto"] = JsonPrimitive(false)
            background.add(0, prev); "background"
        } else { pause(prev); "paused" }
        return obj("taskId" to timed(prev), "how" to how, "auto" to auto(prev))
    }

    /** Brings back what a cancelled front replaced, as its undo record says. */
    private fun undo(gone: Item) {
        val u = gone["undo"] as? JsonObject
        val task = str(u?.get("taskId"))
        val bg = if (task != null && str(u?.get("how")) == "background") background.indexOfFirst { isFor(it, task) } else -1
        running = when {
            bg >= 0 -> background.removeAt(bg).also { it["auto"] = JsonPrimitive(bool(u?.get("auto")) == true) }
            task != null && str(u?.get("how")) == "paused" && paused.any { str(it["taskId"]) == task } && s.liveTask(task) != null ->
                item(task, null)
            else -> promote()
        }
    }

    // ---- the commands ----

    fun start(taskId: String, parallelAsked: Boolean, mode: String?): Result {
        s.liveTask(taskId) ?: return Result.rejected(if (s.task(taskId) == null) "not_found" else "deleted")
        val timed = (if (s.children(taskId).isNotEmpty()) Predictors.nextLeaf(s.view(at, atMs, ""), taskId) else null) ?: taskId
        val front = running
        if (front != null && !isRest(front) && timed(front) == timed) {
            front["auto"] = JsonPrimitive(false); changed = true
            return Result.OK
        }
        val parallel = parallelAsked || (front != null && auto(front))
        val bg = background.indexOfFirst { timed(it) == timed }
        val item = if (bg >= 0) background.removeAt(bg) else item(timed, mode)
        item["auto"] = JsonPrimitive(false)
        replaceFront(parallel)?.let { item["undo"] = it }
        running = item
        next = null
        changed = true
        return Result.OK
    }

    fun pause(taskId: String): Result {
        val front = running
        if (front != null && !isRest(front) && isFor(front, taskId)) {
            pause(front)
            running = promote()
        } else {
            val bg = background.indexOfFirst { isFor(it, taskId) }
            if (bg < 0) return Result.skipped("not_running")
            pause(background.removeAt(bg))
        }
        changed = true
        return Result.OK
    }

    fun cancel(taskId: String): Result {
        val front = running
        if (front != null && !isRest(front) && isFor(front, taskId)) {
            drop(front)
            running = null
            undo(front)
        } else {
            val bg = background.indexOfFirst { isFor(it, taskId) }
            if (bg < 0) return Result.skipped("not_running")
            drop(background.removeAt(bg))
        }
        changed = true
        return Result.OK
    }

    /** A cancelled start leaves no time behind; a session it opened goes too, tracked time goes back to paused. */
    private fun drop(i: Item) {
        discardEntry(i)
        val t = timed(i) ?: return
        val ses = session(str(i["sessionId"]))
        if (ses != null && str(ses, "started_at") == str(i["startedAt"])) {
            s.patch("focus_sessions", str(ses, "id")!!, obj("deleted_at" to at))
        }
        val sid = str(i["sessionId"])?.takeIf { session(it) != null }
        val secs = s.closedSeconds(t)
        if (secs > 0 || sid != null) paused.add(0, Item(obj("taskId" to t, "seconds" to secs, "sessionId" to sid)))
    }

    fun front(taskId: String): Result {
        val bg = background.indexOfFirst { isFor(it, taskId) }
        val front = running
        if (bg >= 0) {
            val item = background.removeAt(bg)
            if (front != null) {
                if (isRest(front)) closeEntry(front)
                else { front["auto"] = JsonPrimitive(false); background.add(0, front) }
            }
            item["auto"] = JsonPrimitive(false)
            running = item
        } else if (front != null && isFor(front, taskId)) {
            front["auto"] = JsonPrimitive(false)
        } else return Result.skipped("not_running")
        changed = true
        return Result.OK
    }

    /** The step [leafId] is done: stop timing it and offer the next pending step of its block. */
    fun stepDone(rootId: String, leafId: String) {
        val front = running
        if (front != null && timed(front) == leafId) {
            closeEntry(front); running = promote()
        }
        background.filter { timed(it) == leafId }.forEach { closeEntry(it); background.remove(it) }
        next = nextAfter(rootId, leafId)
        changed = true
    }

    /** The next pending leaf after [leafId] in its date block, depth first, wrapping round. */
    private fun nextAfter(rootId: String, leafId: String): JsonObject? {
        val root = s.rootOf(leafId).takeIf { s.task(it) != null } ?: rootId
        val leaves = ArrayList<Pair<JsonObject, String?>>()
        fun walk(id: String, inherited: String?) {
            for (k in s.children(id)) {
                val date = (str(k, "scheduled_date") ?: inherited)?.takeIf { it.isNotEmpty() }
                val kid = str(k, "id") ?: continue
                if (s.children(kid).isEmpty()) leaves.add(k to date) else walk(kid, date)
            }
        }
        walk(root, str(s.task(root), "scheduled_date"))
        val me = leaves.indexOfFirst { str(it.first, "id") == leafId }
        if (me < 0) return null
        val block = leaves[me].second
        fun ok(p: Pair<JsonObject, String?>) = str(p.first, "status") == "pending" && p.second == block
        val cand = (leaves.drop(me + 1).firstOrNull(::ok) ?: leaves.take(me).firstOrNull(::ok))?.first ?: return null
        val cid = str(cand, "id")!!
        val sib = s.children(str(cand, "parent_id")!!)
        return obj(
            "leafId" to cid, "rootId" to root, "crumb" to s.crumb(cid),
            "stepNo" to sib.indexOfFirst { str(it, "id") == cid } + 1, "stepCount" to sib.size,
        )
    }

    /** Completing [ids] (a task's subtree) stops every timer on them. */
    fun completed(ids: Set<String>) {
        fun on(i: Item) = timed(i) in ids || str(i["taskId"]) in ids
        val front = running
        if (front != null && on(front)) { closeEntry(front); running = null; changed = true }
        background.filter(::on).forEach { closeEntry(it); background.remove(it); changed = true }
        if (paused.removeAll { str(it["taskId"]) in ids }) changed = true
        if (next != null && str((next as? JsonObject)?.get("leafId")) in ids) { next = null; changed = true }
        if (changed && running == null) running = promote()
    }

    fun focusRest(sessionId: String, phaseIndex: Long?): Result {
        val ses = session(sessionId) ?: return Result.rejected("not_found")
        if (str(ses, "phase") == "break" || (phaseIndex != null && phaseIndex != long(ses["phase_index"])))
            return Result.rejected("phase_moved_on")
        val item = (listOfNotNull(running) + background).firstOrNull { str(it["sessionId"]) == sessionId }
        val worked = item?.let { phaseElapsed(it) } ?: (long(ses["phase_elapsed_seconds"]) ?: 0)
        val done = (long(ses["completed_pomodoros"]) ?: 0) + maxOf(1, worked / phaseLen(ses, "work"))
        s.patch("focus_sessions", sessionId, obj("phase" to "break", "phase_elapsed_seconds" to 0, "completed_pomodoros" to done))
        if (item != null) {
            closeEntry(item)
            item["phase"] = JsonPrimitive("break")
            item["since"] = JsonPrimitive(at)
            item["phaseEndsAt"] = JsonPrimitive(isoMicro(atMs + phaseLen(ses, "break") * 1000L))
            item["entryId"] = JsonPrimitive(openEntry(null, REST_LABEL, true, sessionId))
        }
        changed = true
        return Result.OK
    }

    fun focusEndBreak(sessionId: String, phaseIndex: Long?): Result {
        val ses = session(sessionId) ?: return Result.rejected("not_found")
        if (str(ses, "phase") != "break" || (phaseIndex != null && phaseIndex != long(ses["phase_index"])))
            return Result.rejected("phase_moved_on")
        val index = maxOf((long(ses["phase_index"]) ?: 1) + 1, (long(ses["completed_pomodoros"]) ?: 0) + 1)
        s.patch("focus_sessions", sessionId, obj("phase" to "work", "phase_elapsed_seconds" to 0, "phase_index" to index))
        val front = running
        val items = (listOfNotNull(front) + background).filter { str(it["sessionId"]) == sessionId }
        for (i in items) {
            closeEntry(i)
            background.remove(i)
            val t = timed(i) ?: continue
            paused.removeAll { str(it["taskId"]) == t }
            paused.add(0, Item(obj("taskId" to t, "seconds" to s.closedSeconds(t), "sessionId" to sessionId)))
        }
        if (front != null && front in items) running = promote()
        changed = true
        return Result.OK
    }

    fun restStart(seconds: Double?): Result {
        val front = running
        if (front != null && isRest(front)) return Result.OK
        val target = seconds ?: s.breakSeconds().toDouble()
        val item = Item(obj(
            "restTimer" to obj("targetSeconds" to target.toLong()), "since" to at, "startedAt" to at, "baseSeconds" to 0,
            "entryId" to openEntry(null, REST_LABEL, true, null),
        ))
        replaceFront(front != null && auto(front))?.let { item["undo"] = it }
        running = item
        next = null
        changed = true
        return Result.OK
    }

    fun restEnd(): Result {
        val front = running?.takeIf { isRest(it) } ?: return Result.skipped("not_running")
        closeEntry(front)
        running = promote()
        changed = true
        return Result.OK
    }

    fun restCancel(): Result {
        val front = running?.takeIf { isRest(it) } ?: return Result.skipped("not_running")
        discardEntry(front)
        running = null
        undo(front)
        changed = true
        return Result.OK
    }

    companion object {
        /** The label the client gives an unbound rest entry (Predictors, entry.add). */
        const val REST_LABEL = "休息"
    }
}

/** A mutation's verdict. */
class Result(val status: String, val code: String? = null, val message: String? = null) {
    companion object {
        val OK = Result("ok")
        fun rejected(code: String, message: String? = null) = Result("rejected", code, message)
        fun skipped(code: String) = Result("skipped", code)
    }
}
