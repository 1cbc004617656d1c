// The backend's stand-in (stubs/, not part of the app): one account's server rows, kept in memory.
package live.today.stub

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.serialization.json.JsonObject
import live.today.app.sync.LocalView
import live.today.app.sync.RowOp
import live.today.app.sync.SyncSpec
import live.today.app.sync.bool
import live.today.app.sync.isNullish
import live.today.app.sync.long
import live.today.app.sync.num
import live.today.app.sync.obj
import live.today.app.sync.parseWireMs
import live.today.app.sync.plus
import live.today.app.sync.str

/** A signed-in device of a space; its token is the bearer of every call. */
class Device(val id: String, val space: Space, val name: String, val platform: String, var token: String) {
    var revoked = false
    var lastSeenAt: Long = 0
    /** The highest client mutation id applied for this device. */
    var lastMutationId = 0L
}

/**
 * One space (account): the rows of every table of sync-schema.json, each with the cursor value of its
 * last change, and the tombstones of deleted rows. [seq] is the space's cursor.
 */
class Space(val id: String, val spec: SyncSpec, timezone: String, createdAt: Long) {
    val rows: Map<String, LinkedHashMap<String, JsonObject>> = spec.tables.keys.associateWith { LinkedHashMap() }
    private val changedAt = HashMap<Pair<String, String>, Long>()
    private val goneAt = HashMap<Pair<String, String>, Long>()
    var seq = 0L
        private set
    val devices = mutableListOf<Device>()
    val recoveryCodes = mutableSetOf<String>()
    var phone: String? = null
    var email: String? = null
    /** Sent contact codes by kind: address, code, expiry ms, sent at ms. */
    val contactCodes = HashMap<String, ContactCode>()
    /** When timing last stopped (server ms); null while something runs. */
    var idleSince: Long? = createdAt
    /** Prompt ids claimed or acted upon, with what happened. */
    val prompts = HashMap<String, PromptMark>()
    var lastHlc: String? = null
    /** The phone's uploaded usage days (POST /api/usage) by local date; a day sent again replaces the earlier one. */
    val usage = HashMap<String, JsonObject>()
    /** SSE listeners, told the new cursor after each change. */
    val listeners = CopyOnWriteArrayList<(Long) -> Unit>()

    init {
        put("settings", obj(
            "owner_id" to id, "default_work_seconds" to 1500, "default_break_seconds" to 300,
            "default_mode" to "pomodoro", "anchor_tz" to timezone, "untimed_as" to "rest",
        ))
        put("live_state", obj("owner_id" to id, "data" to obj("timingRev" to 0)))
    }

    // ---- rows ----

    /** A row as the client stores it: the schema's columns only, through the same SQL round trip. */
    private fun normalize(t: String, row: JsonObject): JsonObject {
        val cols = spec.tables.getValue(t).columns.keys
        return spec.fromSql(t, cols.zip(spec.toSql(t, row)).toMap())
    }

    fun get(t: String, key: String): JsonObject? = rows[t]?.get(key)

    fun put(t: String, row: JsonObject) {
        val r = normalize(t, row)
        val key = spec.keyOf(t, r)
        rows.getValue(t)[key] = r
        goneAt.remove(t to key)
        changedAt[t to key] = ++seq
    }

    fun patch(t: String, key: String, p: JsonObject) {
        val cur = get(t, key) ?: return
        put(t, cur + p)
    }

    fun delete(t: String, key: String) {
        if (rows.getValue(t).remove(key) == null) return
        changedAt.remove(t to key)
        goneAt[t to key] = ++seq
    }

    /** Applies one predicted row op; the client-only live overlay is not a server table. */
    fun apply(op: RowOp) {
        if (!spec.tables.containsKey(op.t)) return
        when (op) {
            is RowOp.Put -> put(op.t, op.row)
            is RowOp.Patch -> patch(op.t, op.key, op.patch)
            is RowOp.Del -> delete(op.t, op.key)
        }
    }

    /** Every change after [cursor], in the order made. */
    fun patchSince(cursor: Long): List<JsonObject> {
        val puts = changedAt.filter { it.value > cursor }
            .map { (k, s) -> s to obj("t" to k.first, "op" to "put", "row" to get(k.first, k.second)) }
        val dels = goneAt.filter { it.value > cursor }
            .map { (k, s) -> s to obj("t" to k.first, "op" to "del", "key" to k.second) }
        return (puts + dels).sortedBy { it.first }.map { it.second }
    }

    /** Every row, for a full reset. */
    fun snapshot(): List<JsonObject> =
        rows.flatMap { (t, m) -> m.values.map { obj("t" to t, "op" to "put", "row" to it) } }

    // ---- reads ----

    val settings: JsonObject get() = rows.getValue("settings").values.first()

    fun tz(): String = str(settings, "anchor_tz")?.takeIf { runCatching { ZoneId.of(it) }.isSuccess } ?: DEFAULT_TZ
    fun zone(): ZoneId = ZoneId.of(tz())
    fun dateOf(ms: Long): LocalDate = Instant.ofEpochMilli(ms).atZone(zone()).toLocalDate()
    fun workSeconds(): Int = long(settings["default_work_seconds"])?.toInt()?.takeIf { it > 0 } ?: 1500
    fun breakSeconds(): Int = long(settings["default_break_seconds"])?.toInt()?.takeIf { it >= 0 } ?: 300
    fun untimedAs(): String = str(settings, "untimed_as") ?: "rest"

    fun liveData(): JsonObject = rows.getValue("live_state").values.first()["data"] as? JsonObject ?: JsonObject(emptyMap())

    fun task(id: String?): JsonObject? = id?.let { get("tasks", it) }
    /** A task that is not soft-deleted. */
    fun liveTask(id: String?): JsonObject? = task(id)?.takeIf { isNullish(it["deleted_at"]) }
    fun tasks(): Collection<JsonObject> = rows.getValue("tasks").values

    /** Live children, by rank then creation (as the client's LocalStore.children). */
    fun children(parentId: String): List<JsonObject> =
        tasks().filter { str(it, "parent_id") == parentId && isNullish(it["deleted_at"]) }
            .sortedWith(compareBy({ str(it, "rank") ?: "" }, { str(it, "created_at") ?: "" }))

    fun rootOf(id: String): String {
        var at = id
        repeat(64) { at = str(task(at), "parent_id") ?: return at }
        return at
    }

    /** Ancestor titles, root first, the task itself left out. */
    fun crumb(id: String): List<String> {
        val out = ArrayList<String>()
        var p = str(task(id), "parent_id")
        while (p != null && out.size < 64) {
            out.add(0, str(task(p), "title") ?: "")
            p = str(task(p), "parent_id")
        }
        return out
    }

    /** The task, its ancestors, or its series rule is a rest task. */
    fun isRest(id: String): Boolean {
        var cur = task(id)
        var hops = 0
        while (cur != null && hops++ < 64) {
            if (bool(cur["rest"]) == true) return true
            val rule = task(str(cur, "series_id"))
            if (rule != null && rule !== cur && bool(rule["rest"]) == true) return true
            cur = task(str(cur, "parent_id"))
        }
        return false
    }

    /** The server's view for Predictors: the rows as they stand, the mutation's moment, no overlay. */
    fun view(atIso: String, atMs: Long, deviceId: String): LocalView = object : LocalView {
        override val at = atIso
        override val tz = this@Space.tz()
        override val today = dateOf(atMs).toString()
        override val overlay: JsonObject? = null
        override val deviceId = deviceId
        override fun get(t: String, key: String) = this@Space.get(t, key)
        override fun allChildren(parentId: String) = tasks().filter { str(it, "parent_id") == parentId }
        override fun children(parentId: String) = this@Space.children(parentId)
        override fun firstRow(t: String) = rows[t]?.values?.firstOrNull()
        override fun maxDayRank(date: String, except: String?): Double =
            tasks().filter {
                isNullish(it["deleted_at"]) && str(it, "scheduled_date") == date && isNullish(it["recurrence"]) &&
                    (except == null || str(it, "id") != except)
            }.mapNotNull { num(it["day_rank"]) }.maxOrNull()?.coerceAtLeast(0.0) ?: 0.0
        override fun flaggedIds() = tasks().filter {
            bool(it["flagged"]) == true && isNullish(it["deleted_at"])
        }.mapNotNull { str(it, "id") }
    }

    /** Untimed since: the later of when timing last stopped and the end of the latest entry; null while timing. */
    fun untimedSince(now: Long): Long? {
        val stop = idleSince ?: return null
        val lastEnd = rows.getValue("time_entries").values.filter { isNullish(it["deleted_at"]) }
            .mapNotNull { parseWireMs(str(it, "ended_at")) }.filter { it <= now }.maxOrNull()
        return maxOf(stop, lastEnd ?: stop)
    }

    /** The closed tracked seconds of a task (as the client's closedSeconds). */
    fun closedSeconds(taskId: String): Long = rows.getValue("time_entries").values.filter {
        str(it, "task_id") == taskId && isNullish(it["deleted_at"]) && !isNullish(it["ended_at"])
    }.sumOf { e ->
        val s = parseWireMs(str(e, "started_at")) ?: 0L
        val f = parseWireMs(str(e, "ended_at")) ?: s
        Math.round((f - s) / 1000.0)
    }

    companion object {
        /** The client's fallback zone (SyncEngine.DEFAULT_TZ). */
        const val DEFAULT_TZ = "Asia/Shanghai"
    }
}

class ContactCode(val address: String, val code: String, val expiresAt: Long, val sentAt: Long)

/** A prompt shown to (claimed by) a device, or acted upon, with the card it was shown as. */
class PromptMark(var claimed: Boolean = false, var acted: Boolean = false, val card: JsonObject)
