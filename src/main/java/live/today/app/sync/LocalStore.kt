/*
 * Keeps a SQL mirror of the tables described by the SyncSpec, alongside the tables that sync
 * bookkeeping needs: queued mutations, per-row server shadows, one live overlay document, a single
 * sync_meta row and quarantined mutations. Construction must happen first. In one transaction,
 * init compares a stored schema fingerprint with one built from the spec, drops the mirrored
 * tables on a mismatch, and creates every table and index. The row, shadow, pending and meta
 * methods run their statements directly and never touch changes. write runs a block in a
 * transaction and then bumps changes, while read runs one without signalling. apply routes each
 * RowOp either to the overlay or to put, delete or patch.
 */
package live.today.app.sync

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject

/**
 * The local mirror. Every WRITE bumps [changes] so observers re-read.
 *
 * Tables are derived from the single [SyncSpec]: a `_key` primary key plus one column per
 * spec columns entry. Rows rebuild into [JsonObject]s via the spec codecs.
 */
class LocalStore(val db: SqlDb, val spec: SyncSpec) {
    /**
     * A counter that starts at 0 and is only incremented by write. StateFlow conflates, so a slow
     * collector may see 1 and then 3, skipping 2; the value only signals that observers should
     * re-read.
     */
    private val changeFlow = MutableStateFlow(0L)
    val changes: StateFlow<Long> = changeFlow.asStateFlow()

    init {
        db.transaction {
            db.exec("create table if not exists local_info (k text primary key, v text)")
            // Schema fingerprint: a mismatch drops the mirrored tables, and flags a reset when
            // an earlier schema had been stored.
            val fingerprint = spec.tables.values.joinToString(";") { t ->
                "${t.name}:${t.key.joinToString(",")}:" +
                    t.columns.entries.joinToString(",") { "${it.key}=${it.value.wire}" }
            }
            // previous is null on a first install, before any schema row exists.
            val row = db.query("select v from local_info where k = 'schema'").firstOrNull()
            val previous = row?.text("v")
            // On a first install previous is null: the drops find nothing, the fingerprint is
            // stored and no reset is flagged. If the spec later gains a column, the strings
            // differ, so the mirror is dropped, the new fingerprint is stored and reset is set.
            if (previous != fingerprint) {
                // Only the spec's tables are dropped. Pending mutations, shadows, overlay, meta
                // and quarantine survive the schema change.
                for (name in spec.tables.keys) db.exec("drop table if exists $name")
                db.exec("delete from local_info where k = 'schema'")
                db.exec("insert into local_info (k, v) values ('schema', ?)", listOf(fingerprint))
                // insert or replace keeps a single reset row, even after several schema changes
                // before clearResetRequest.
                if (previous != null) db.exec("insert or replace into local_info (k, v) values ('reset', '1')")
            }
            for (table in spec.tables.values) {
                val cols = table.columns.entries.joinToString(", ") { "${it.key} ${it.value.affinity}" }
                // _key is the lookup column for get, put and delete. With "if not exists", a table
                // whose fingerprint still matches keeps its rows.
                db.exec("create table if not exists ${table.name} (_key TEXT primary key, $cols)")
                // Index names depend only on list position, for example tasks_ix0 and tasks_ix1.
                // Indexes are not part of the fingerprint.
                for ((n, idx) in table.indexes.withIndex()) {
                    db.exec("create index if not exists ${table.name}_ix$n on ${table.name} (${idx.joinToString(", ")})")
                }
            }
            db.exec(
                "create table if not exists pending_mutations (id INTEGER primary key, " +
                    "name TEXT not null, args TEXT not null, at TEXT not null, hlc TEXT not null, " +
                    "base_timing_rev INTEGER not null, row_ops TEXT not null, attempts INTEGER not null default 0, " +
                    "last_error TEXT)",
            )
            db.exec("create table if not exists shadow_rows (tbl TEXT not null, row_key TEXT not null, server_row TEXT, primary key (tbl, row_key))")
            db.exec("create table if not exists live_overlay (id TEXT primary key, data TEXT)")
            db.exec(
                "create table if not exists sync_meta (id INTEGER primary key, cursor INTEGER not null default 0, " +
                    "last_mutation_id INTEGER not null default 0, next_mutation_id INTEGER not null default 1, " +
                    "server_offset_ms INTEGER not null default 0, last_hlc TEXT, device_id TEXT)",
            )
            // Guarantees the id 1 row that meta and saveMeta read and update, so meta's first()
            // finds a row.
            db.exec("insert or ignore into sync_meta (id) values (1)")
            db.exec("create table if not exists quarantine (id INTEGER primary key, name TEXT, args TEXT, reason TEXT)")
        }
    }

    /** Mutate inside one transaction and announce the change. */
    fun <T> write(block: () -> T): T {
        // The counter is bumped only after the transaction returns. If block throws, the exception
        // propagates and changes stays unchanged.
        val result = db.transaction(block)
        changeFlow.update { it + 1 }
        return result
    }

    fun <T> read(block: () -> T): T = db.transaction(block)

    // ---------- Row reads ----------

    fun knows(t: String): Boolean = spec.tables.containsKey(t)

    fun get(t: String, key: String): JsonObject? {
        // Returns null when no row has that key. spec.fromSql rebuilds the JsonObject with the
        // codecs for table t.
        val row = db.query("select * from $t where _key = ?", listOf(key)).firstOrNull() ?: return null
        return spec.fromSql(t, row)
    }

    fun rows(t: String): List<JsonObject> =
        db.query("select * from $t").map { spec.fromSql(t, it) }

    // ---------- Row writes ----------

    fun put(t: String, key: String, row: JsonObject) {
        // getValue throws for a table missing from the spec. With columns a and b, the statement
        // becomes "insert or replace into t (_key, a, b) values (?, ?, ?)", with key bound first.
        val cols = spec.tables.getValue(t).columns.keys
        db.exec(
            "insert or replace into $t (_key, ${cols.joinToString(", ")}) values (?${", ?".repeat(cols.size)})",
            listOf(key) + spec.toSql(t, row),
        )
    }

    fun delete(t: String, key: String) {
        db.exec("delete from $t where _key = ?", listOf(key))
    }

    /** Shallow-merge patch over the existing row (PATCH op semantics). */
    fun patch(t: String, key: String, p: JsonObject) {
        // Does nothing when the row is missing. Otherwise it merges shallowly, and patch keys win:
        // {"a":1,"b":2} plus {"b":3} stores {"a":1,"b":3}.
        val cur = get(t, key) ?: return
        put(t, key, cur + p)
    }

    /**
     * Empties the rows but keeps the tables and every bookkeeping table.
     */
    fun clearMirror() {
        for (t in spec.tables.keys) db.exec("delete from $t")
    }

    /**
     * The query has no ordering, so the result is whichever row SQL returns first.
     */
    fun firstRow(t: String): JsonObject? =
        db.query("select * from $t limit 1").firstOrNull()?.let { spec.fromSql(t, it) }

    /** Live (non-tombstoned) children, rank-ordered with created_at tiebreak. */
    fun children(parentId: String): List<JsonObject> =
        db.query("select * from tasks where parent_id = ? and deleted_at is null", listOf(parentId))
            .map { spec.fromSql("tasks", it) }
            .sortedWith(compareBy({ it.str("rank") ?: "" }, { it.str("created_at") ?: "" }))

    /**
     * Unlike children, this includes tombstoned rows and returns them in query order.
     */
    fun allChildren(parentId: String): List<JsonObject> =
        db.query("select * from tasks where parent_id = ?", listOf(parentId)).map { spec.fromSql("tasks", it) }

    /**
     * Looks at live, non-recurring tasks on date. A null except disables the id exclusion through
     * "? is null". With no rows, max is null and the result is 0.0. Ranks -2 and -1 clamp to 0.0,
     * while ranks 1.5 and 3 give 3.0.
     */
    fun maxDayRank(date: String, except: String?): Double =
        db.query(
            "select max(day_rank) as m from tasks where deleted_at is null and scheduled_date = ? " +
                "and recurrence is null and (? is null or id <> ?)",
            listOf(date, except, except),
        ).firstOrNull()?.double("m")?.coerceAtLeast(0.0) ?: 0.0

    /**
     * Rows whose id is null are skipped.
     */
    fun flaggedIds(): List<String> =
        db.query("select id from tasks where flagged = 1 and deleted_at is null").mapNotNull { it.text("id") }

    // ---------- Shadows ----------

    fun hasShadow(t: String, key: String): Boolean =
        db.query("select 1 from shadow_rows where tbl = ? and row_key = ?", listOf(t, key)).isNotEmpty()

    /**
     * A null row still creates a shadow, so hasShadow is true while shadows() reports row = null.
     * The (tbl, row_key) key keeps one shadow per row.
     */
    fun setShadow(t: String, key: String, row: JsonObject?) {
        db.exec(
            "insert or replace into shadow_rows (tbl, row_key, server_row) values (?, ?, ?)",
            listOf(t, key, row?.toString()),
        )
    }

    /**
     * A stored server_row that does not parse to a JSON object comes back as null.
     */
    fun shadows(): List<Shadow> =
        db.query("select tbl, row_key, server_row from shadow_rows").map { row ->
            Shadow(
                t = row.text("tbl")!!,
                key = row.text("row_key")!!,
                row = row.text("server_row")?.let { syncJson.parseToJsonElement(it) as? JsonObject },
            )
        }

    /**
     * Unlike nullAllShadows, this removes the entry, so hasShadow becomes false.
     */
    fun deleteShadow(t: String, key: String) {
        db.exec("delete from shadow_rows where tbl = ? and row_key = ?", listOf(t, key))
    }

    /**
     * count(*) always yields one row, which makes first() and the non-null long safe to call.
     */
    fun shadowCount(): Int = db.query("select count(*) as n from shadow_rows").first().long("n")!!.toInt()

    /** Keeps every shadow row but drops its stored server copy. */
    fun nullAllShadows() {
        db.exec("update shadow_rows set server_row = null")
    }

    // ---------- Pending mutations ----------

    fun pending(limit: Int = Int.MAX_VALUE): List<Pending> =
        db.query("select * from pending_mutations order by id limit ?", listOf(limit.toLong())).map { row ->
            Pending(
                id = row.long("id")!!,
                name = row.text("name")!!,
                args = row.text("args")?.let { syncJson.parseToJsonElement(it) } ?: JsonNull,
                at = row.text("at")!!,
                hlc = row.text("hlc")!!,
                baseTimingRev = row.long("base_timing_rev") ?: 0,
                rowOps = RowOp.listFromJson(row.text("row_ops")),
                attempts = (row.long("attempts") ?: 0).toInt(),
            )
        }

    /**
     * Same count(*) pattern as shadowCount.
     */
    fun pendingCount(): Int = db.query("select count(*) as n from pending_mutations").first().long("n")!!.toInt()

    /**
     * The id comes from the caller, so an existing id is overwritten. attempts comes from p, and
     * last_error is null unless given.
     */
    fun insertPending(p: Pending, lastError: String? = null) {
        db.exec(
            "insert or replace into pending_mutations (id, name, args, at, hlc, base_timing_rev, row_ops, attempts, last_error) " +
                "values (?, ?, ?, ?, ?, ?, ?, ?, ?)",
            listOf(p.id, p.name, p.args.toString(), p.at, p.hlc, p.baseTimingRev, RowOp.listToJson(p.rowOps), p.attempts.toLong(), lastError),
        )
    }

    /**
     * With queued ids 3, 4 and 7, passing 4 removes 3 and 4 and keeps 7.
     */
    fun deletePendingUpTo(id: Long) {
        db.exec("delete from pending_mutations where id <= ?", listOf(id))
    }

    /**
     * Delete and reinsert run as separate statements, so they are atomic only inside an enclosing
     * transaction. Every reinserted row gets last_error = null.
     */
    fun replaceAllPending(list: List<Pending>) {
        db.exec("delete from pending_mutations")
        for (p in list) insertPending(p)
    }

    /**
     * Changes nothing if no pending row has that id.
     */
    fun setAttempts(id: Long, attempts: Int, lastError: String?) {
        db.exec(
            "update pending_mutations set attempts = ?, last_error = ? where id = ?",
            listOf(attempts.toLong(), lastError, id),
        )
    }

    // ---------- Live overlay ----------

    fun overlay(): JsonObject? =
        db.query("select data from live_overlay where id = ?", listOf("overlay"))
            .firstOrNull()?.text("data")
            ?.let { syncJson.parseToJsonElement(it) as? JsonObject }

    /**
     * null deletes every overlay row. Otherwise the document is stored under the fixed id
     * "overlay", which overlay() reads.
     */
    fun setOverlay(o: JsonObject?) {
        if (o == null) {
            db.exec("delete from live_overlay")
        } else {
            db.exec("insert or replace into live_overlay (id, data) values (?, ?)", listOf("overlay", o.toString()))
        }
    }

    // ---------- Meta ----------

    fun meta(): SyncMeta {
        // Relies on the row that init inserts. A missing row would make first() throw.
        val row = db.query("select * from sync_meta where id = 1").first()
        return SyncMeta(
            cursor = row.long("cursor") ?: 0,
            lastMutationId = row.long("last_mutation_id") ?: 0,
            nextMutationId = row.long("next_mutation_id") ?: 1,
            serverOffsetMs = row.long("server_offset_ms") ?: 0,
            lastHlc = row.text("last_hlc"),
            deviceId = row.text("device_id"),
        )
    }

    /**
     * Overwrites every column of row 1 with m, including nulls for lastHlc and deviceId.
     */
    fun saveMeta(m: SyncMeta) {
        db.exec(
            "update sync_meta set cursor = ?, last_mutation_id = ?, next_mutation_id = ?, " +
                "server_offset_ms = ?, last_hlc = ?, device_id = ? where id = 1",
            listOf(m.cursor, m.lastMutationId, m.nextMutationId, m.serverOffsetMs, m.lastHlc, m.deviceId),
        )
    }

    /**
     * A second quarantine of the same id replaces the earlier reason.
     */
    fun quarantine(p: Pending, reason: String) {
        db.exec(
            "insert or replace into quarantine (id, name, args, reason) values (?, ?, ?, ?)",
            listOf(p.id, p.name, p.args.toString(), reason),
        )
    }

    /**
     * Same count(*) pattern as shadowCount.
     */
    fun quarantineCount(): Int = db.query("select count(*) as n from quarantine").first().long("n")!!.toInt()

    /** Set when a schema change wiped the mirror. */
    fun resetRequested(): Boolean = db.query("select 1 from local_info where k = 'reset'").isNotEmpty()

    /**
     * Removes the flag that init sets, so resetRequested returns false until the next schema
     * change.
     */
    fun clearResetRequest() {
        db.exec("delete from local_info where k = 'reset'")
    }

    /** Apply one row op to the live overlay or to a known mirror table. */
    fun apply(op: RowOp) {
        // live_overlay is handled as one document and op.key is ignored. Put replaces it, Patch
        // merges into the current overlay (or an empty one), and Del clears it.
        if (op.t == "live_overlay") {
            val next: JsonObject? = when (op) {
                is RowOp.Put -> op.row
                is RowOp.Patch -> (overlay() ?: JsonObject(emptyMap())) + op.patch
                is RowOp.Del -> null
            }
            setOverlay(next)
            return
        }
        // Ops for tables absent from the spec are dropped silently.
        if (!knows(op.t)) return
        when (op) {
            is RowOp.Put -> put(op.t, op.key, op.row)
            is RowOp.Del -> delete(op.t, op.key)
            is RowOp.Patch -> patch(op.t, op.key, op.patch)
        }
    }
}
