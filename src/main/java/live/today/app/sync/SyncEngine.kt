package live.today.app.sync

import java.time.Instant
import java.time.ZoneId
import java.util.Collections
import java.util.concurrent.CancellationException
import kotlin.math.floor
import kotlin.math.min
import kotlin.math.pow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Sync orchestration over a [LocalStore].
 *
 *  - [sync] — the pull/push page loop, serialised through [syncLock]. It reads
 *    and writes the store in short atomic sections and performs all network
 *    I/O with no store lock held.
 *  - [adoptSequence] — renumbers queued mutations after the server's last
 *    acknowledged id on a fresh sync or when the queue's head is ahead of it.
 *    Called only from inside `store.write {}`.
 *  - [applyResponse] — rebases the mutation baseline around server patches
 *    (apply server rows, restore shadows, re-apply owed mutations), advances
 *    the cursor/clock, and drops mutations the server has acknowledged.
 */

/**
 * Sync engine constructed over a [LocalStore]. [transport] performs the sync
 * call; any failure it throws (other than cancellation) is reported as
 * [SyncOutcome.Offline].
 */
class SyncEngine(
    val store: LocalStore,
    private val transport: SyncTransport,
    private val node: () -> String,
    private val clock: () -> Long = { System.currentTimeMillis() },
    /** This device's id, exposed to predictors. */
    internal val deviceId: () -> String = { "" },
) {
    private val syncLock = Mutex()

    // ---- sync-notice surface ----
    private val noticeFlow = MutableSharedFlow<ResultItem>(extraBufferCapacity = 32)
    /** Results whose status is not "ok". */
    val notices: SharedFlow<ResultItem> = noticeFlow.asSharedFlow()
    private val noticeLogList: MutableList<ResultItem> =
        Collections.synchronizedList(mutableListOf())
    /** Bounded retained log of non-ok results (newest last). */
    val noticeLog: List<ResultItem> get() = noticeLogList

    // ---- reads ----

    fun meta(): SyncMeta = store.read { store.meta() }

    /** Server-approximated current millisecond: device clock + persisted offset. */
    fun serverNow(): Long = clock() + store.meta().serverOffsetMs

    /** Vault timezone from the mirrored settings row, else the default. */
    fun tz(): String {
        val row = store.firstRow("settings")
        val v = row?.str("anchor_tz")
        // Invalid or missing zone ids fall back to DEFAULT_TZ, so today() never throws on a bad
        // setting.
        return if (v != null && runCatching { ZoneId.of(v) }.isSuccess) {
            v
        } else {
            DEFAULT_TZ
        }
    }

    /** Today's ledger date in the tz (a `YYYY-MM-DD` string). */
    fun today(): String =
        Instant.ofEpochMilli(serverNow()).atZone(ZoneId.of(tz())).toLocalDate().toString()

    /** The `data` object of the mirrored live-state row, if present. */
    fun liveState(): JsonObject? {
        val row = store.firstRow("live_state")
        val base = row?.get("data") as? JsonObject
        return base
    }

    /** The server timing revision, 0 if absent. */
    fun timingRev(): Long = long(liveState()?.get("timingRev")) ?: 0L

    // ---- the predictor view ----

    private fun view(at: String): LocalView = object : LocalView {
        override val at = at
        override val today: String = this@SyncEngine.today()
        override val tz: String = this@SyncEngine.tz()
        override val overlay: JsonObject? = store.overlay()
        override val deviceId: String = this@SyncEngine.deviceId()
        // Tables the store doesn't know read as absent rather than reaching the store.
        override fun get(table: String, key: String): JsonObject? =
            if (store.knows(table)) store.get(table, key) else null
        override fun firstRow(table: String): JsonObject? =
            if (store.knows(table)) store.firstRow(table) else null
        override fun children(parentId: String): List<JsonObject> =
            store.children(parentId)
        override fun allChildren(parentId: String): List<JsonObject> =
            store.allChildren(parentId)
        override fun maxDayRank(date: String, except: String?): Double =
            store.maxDayRank(date, except)
        override fun flaggedIds(): List<String> =
            store.flaggedIds()
    }

    // ---- write path ----

    /**
     * Apply [name] + [args] optimistically: predict locally, snapshot any first-
     * touched row shadows (so the rebase can undo it), apply the ops to the
     * baseline, queue a pending record. Returns it.
     */
    fun mutate(name: String, args: JsonElement): Pending = store.write {
        val m = store.meta()
        val now = clock() + m.serverOffsetMs
        val at = isoMicro(now)
        val hlc = Hlc.next(m.lastHlc, now, node())
        val v = view(at)
        val ops = Predictors.predict(name, args, v)
        // Snapshot each first-touched row's shadow (the pre-mutation baseline),
        // then apply the predicted ops to the baseline.
        for (op in ops) {
            // Overlay ops are not shadowed. The overlay is cleared and rebuilt from replayed ops
            // on each rebase.
            if (op.t != "live_overlay" && store.knows(op.t)) {
                // Only the first touch snapshots, so the shadow stays the baseline from before any
                // pending mutation.
                if (!store.hasShadow(op.t, op.key)) {
                    store.setShadow(op.t, op.key, store.get(op.t, op.key))
                }
            }
            store.apply(op)
        }
        val p = Pending(
            id = m.nextMutationId, name = name, args = args, at = at, hlc = hlc,
            baseTimingRev = timingRev(), rowOps = ops, attempts = 0,
        )
        store.insertPending(p)
        // Saved in the same write as the insert, so ids and HLC never repeat even if mutate runs
        // again before a sync.
        store.saveMeta(m.copy(nextMutationId = m.nextMutationId + 1, lastHlc = hlc))
        p
    }

    // ---- sync ----

    /**
     * Run one full pull/push loop (paging until the server reports no more).
     * Serialised by [syncLock]; network happens outside the store lock.
     */
    suspend fun sync(): SyncOutcome {
        return syncLock.withLock { syncPages() }
    }

    private suspend fun syncPages(): SyncOutcome {
        val all = mutableListOf<ResultItem>()
        var sweeps = 0
        while (true) {
            sweeps += 1
            // Read the cycle inputs under the store lock.
            val (m, reset) = store.read { store.meta() to store.resetRequested() }
            // Only the very first sweep against an empty cursor counts as fresh. It pulls without
            // pushing, so the server's last id is known before any queued id is sent.
            val fresh = m.cursor == 0L && sweeps == 1
            val batch: List<Pending> = if (fresh) emptyList() else
                store.read { store.pending(MAX_BATCH) }

            // A requested reset pulls from 0, while fresh still depends on the stored cursor.
            val since = if (reset) 0L else m.cursor
            val sentAtLocal = clock()
            val reply = runCatching { transport.send(SyncRequest(since, batch.map { it.wire() })) }.getOrElse { cause ->
                if (cause is CancellationException) throw cause
                return SyncOutcome.Offline(cause)
            }
            val receivedAtLocal = clock()
            when (reply) {
                is TransportReply.Unavailable -> {
                    // Count the failure against the first mutation the server has
                    // not acknowledged; quarantine it after QUARANTINE_AFTER tries.
                    store.write {
                        if (!fresh) {
                            val stamp = reply.lastMutationId
                            val queued = store.pending()
                            // Ids up to the server's stamp are already acknowledged. The failure
                            // is charged to the first one after it.
                            val first = queued.indexOfFirst { it.id > stamp }
                            val pending = queued.getOrNull(first)
                            if (pending != null) {
                                val next = pending.attempts + 1
                                // The QUARANTINE_AFTER-th consecutive 503 quarantines instead of
                                // counting; attempts are 1-based after increment.
                                if (next >= QUARANTINE_AFTER) quarantine(pending) else {
                                    store.setAttempts(pending.id, next, "503")
                                }
                            }
                        }
                    }
                    return SyncOutcome.Unavailable(reply.retryAfterMs)
                }
                is TransportReply.Other -> return SyncOutcome.Error(reply.status, reply.body)
                is TransportReply.Ok -> {
                    val resp = reply.body
                    val rebased: Boolean = store.write {
                        // Renumbering must run before applyResponse. On a fresh sync, local ids at
                        // or below the server's last id would otherwise be deleted by
                        // deletePendingUpTo as if already acknowledged.
                        val baselineChanged = adoptSequence(resp.lastMutationId, fresh)
                        applyResponse(resp, sentAtLocal, receivedAtLocal)
                        // The reset request is cleared only once the server confirms it performed
                        // a reset; otherwise the next sync asks again.
                        if (reset && resp.reset) store.clearResetRequest()
                        baselineChanged
                    }
                    all += resp.results
                    // Surface each non-"ok" result as a notice and append it to
                    // the bounded log.
                    for (r in resp.results) {
                        if (r.status != "ok") {
                            // Locks the same monitor the synchronized list uses, so add and trim
                            // are one step. The oldest entries drop past NOTICE_LOG_MAX.
                            synchronized(noticeLogList) {
                                noticeLogList.add(r)
                                while (noticeLogList.size > NOTICE_LOG_MAX) noticeLogList.removeAt(0)
                            }
                            // tryEmit never suspends the sync. With a full 32-slot buffer a notice
                            // is dropped from the flow but still kept in the log.
                            noticeFlow.tryEmit(r)
                        }
                    }
                    val pendingLeft = store.read { store.pendingCount() }
                    // Continue while the server has more, or while mutations are
                    // still queued after a fresh first sync or a renumbering.
                    if (!resp.more && ((!fresh && !rebased) || pendingLeft <= 0)) {
                        return SyncOutcome.Ok(all, sweeps)
                    }
                }
            }
        }
    }

    /**
     * Align the pending-mutation id sequence with the server's last acknowledged
     * id. Returns true when the queue was renumbered. The decision is made
     * against the head (lowest) pending id. Runs inside a `store.write {}`.
     */
    private fun adoptSequence(serverLast: Long, fresh: Boolean): Boolean {
        val pending = store.pending()
        val head = pending.firstOrNull()
        val m = store.meta()
        if (head == null) {
            // With an empty queue, nextMutationId is only raised, so new mutations never reuse an
            // acknowledged id.
            store.saveMeta(m.copy(nextMutationId = maxOf(m.nextMutationId, serverLast + 1)))
            return false
        }
        // Renumber only when the head neither directly follows serverLast nor has been overtaken
        // on a non-fresh sync. Example: serverLast 40 and fresh ids 7,8 become 41,42, and
        // nextMutationId becomes 43.
        val replayedClient = fresh || head.id > serverLast
        if (head.id == serverLast + 1 || !replayedClient) return false
        // Renumber in order so each id > serverLastMutationId.
        var n = serverLast + 1
        val renumbered = pending.map { it.copy(id = n++) }
        store.replaceAllPending(renumbered)
        store.saveMeta(m.copy(nextMutationId = n))
        return true
    }

    /**
     * A mutation that hit [QUARANTINE_AFTER] 503s: move it to quarantine and
     * queue a `sync.skip` placeholder under the same id.
     */
    private fun quarantine(p: Pending) {
        store.quarantine(p, "503 x$QUARANTINE_AFTER")
        val placeholder = Pending(
            id = p.id, name = "sync.skip", args = JsonObject(emptyMap()), at = p.at,
            hlc = p.hlc, baseTimingRev = p.baseTimingRev, rowOps = emptyList(), attempts = 0,
        )
        store.insertPending(placeholder)
    }

    /**
     * Rebase the mutation baseline around a server response. Runs inside a
     * `store.write {}`. Also advances the cursor/clock.
     */
    internal fun applyResponse(resp: SyncResponse, sentAtLocal: Long, receivedAtLocal: Long) {
        // Acknowledged mutations are dropped first, so they are neither replayed nor kept as
        // shadow owners.
        store.deletePendingUpTo(resp.lastMutationId)
        if (resp.reset) {
            // Full mirror reset: drop whole server-truth tables and null shadows.
            store.clearMirror()
            store.nullAllShadows()
        }
        // Write phase: every patch item is the server's truth on the baseline
        // (dispatched on the typed [PatchItem] discriminator, not a string).
        val touchedKeys: HashSet<Pair<String, String>> =
            store.shadows().map { it.t to it.key }.toHashSet()
        for (item in resp.patch) {
            if (!store.knows(item.t)) continue
            val put = item as? PatchItem.Put
            val key = if (put != null) store.spec.keyOf(put.t, put.row) else (item as PatchItem.Del).key
            if (touchedKeys.contains(item.t to key)) {
                // A mutation still owes this row: record the server result as its
                // shadow (the replay baseline) and leave the mirror untouched.
                store.setShadow(item.t, key, put?.row)
            } else {
                if (put != null) store.put(item.t, key, put.row) else store.delete(item.t, key)
            }
        }

        // Revert phase: restore every shadowed baseline row to its shadow value.
        for (s in store.shadows()) {
            if (!store.knows(s.t)) continue
            if (s.row != null) store.put(s.t, s.key, s.row) else store.delete(s.t, s.key)
        }

        // Replay phase: clear the overlay and re-apply every still-pending
        // mutation's recorded rowOps against the server baseline.
        store.setOverlay(null)
        val stillPending = store.pending()
        // Replays in queue order, so later mutations see earlier ones' effects as they did when
        // first predicted.
        for (p in stillPending) for (op in p.rowOps) store.apply(op)

        // Reconcile the shadow set with what the replay actually touched: keep a
        // shadow only for a (t,key) a replayed op wrote; drop the rest.
        val replayTouched = stillPending.flatMap { p ->
            p.rowOps.filter { it.t != "live_overlay" }.map { it.t to it.key }
        }.toHashSet()
        // Shadows left without a replayed op would pin rows to an outdated server value on the
        // next rebase.
        for (s in store.shadows()) {
            if (replayTouched.contains(s.t to s.key)) continue
            store.deleteShadow(s.t, s.key)
        }

        // Advance cursor + persisted server offset (server_now minus the local
        // midpoint at which the response reached us).
        val m = store.meta()
        val srvMillis = parseWireMs(resp.serverNow)
        val newOffset = if (srvMillis != null)
            run {
                val providerTime = (receivedAtLocal - sentAtLocal).toDouble() / 2.0
                // Adding 0.5 before floor rounds half up. Example: sent 1000, received 1200,
                // server 5100 gives 5100 - 1200 + 100 = 4000. That is the server time minus the
                // local midpoint of 1100.
                floor(srvMillis - receivedAtLocal + providerTime + 0.5).toLong()
            }
        else m.serverOffsetMs
        store.saveMeta(
            m.copy(
                cursor = resp.cursor,
                lastMutationId = maxOf(m.lastMutationId, resp.lastMutationId),
                serverOffsetMs = newOffset,
                lastHlc = Hlc.max(m.lastHlc, resp.serverHlc),
            ),
        )
    }

    companion object {
        const val DEFAULT_TZ = "Asia/Shanghai"
        /** Batch cap + quarantine threshold. */
        const val MAX_BATCH = 100
        const val QUARANTINE_AFTER = 5
        const val NOTICE_LOG_MAX = 100

        /** Jittered exponential backoff: 500 ms doubling per attempt, capped at 60 s. */
        fun backoffMs(attempt: Int, random: () -> Double = Math::random): Long =
            (min(60000.0, 2.0.pow(maxOf(0, attempt)) * 500.0) * (random() / 2 + 0.5)).toLong()
    }
}
