package live.today.app.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import live.today.app.data.FocusSettings
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.LivePhase
import live.today.app.data.NextStep

/**
 * Builds [Live] and [NextStep] values from JSON rows, reading tasks and
 * sessions through a [LiveLookup] and stamping them with the local clock.
 *
 * @param toLocal converts a stored timestamp to local millis;
 *   `null` when absent or unparseable.
 */
internal class Cx(
    val look: LiveLookup,
    val focus: FocusSettings,
    val now: Long,
    val toLocal: (String?) -> Long?,
) {
    // ─── Shapes ──────────────────────────────────────────────────────────────

    fun item(j: JsonObject, top: JsonObject?): Item {
        // A missing or unparseable since counts as starting now.
        val since = toLocal(j.str("since")) ?: now
        val base = j["baseSeconds"].long()?.toInt() ?: 0
        val taskId = j.str("taskId")
        val leafId = j.str("leafId")
        val startedAt = toLocal(j.str("startedAt"))

        // Rest timer.
        val rest = j["restTimer"] as? JsonObject
        if (rest != null) {
            // Without targetSeconds the focus break length is used.
            val target = rest["targetSeconds"].long()?.toInt() ?: focus.breakSeconds
            // The rest timer takes priority over any mode. The copy replaces restTimer's zero
            // elapsed with the row's base seconds.
            return Item(restTimer(since, target, startedAt).copy(baseSeconds = base), j)
        }

        val mode = j.str("mode")
        val live: Live = when {
            mode == "pomodoro" -> {
                val sid = j.str("sessionId")
                val ses = sid?.let { look.session(it) }
                val phase = j.str("phase") ?: "work"
                val plen = phaseLen(ses, phase, focus)
                // Without phaseEndsAt, anchorAt works out to since: plen 1500 and since 10_000
                // give phaseEnd 1_510_000 and anchorAt 10_000.
                val phaseEnd = toLocal(j.str("phaseEndsAt")) ?: (since + plen * 1000L)
                val task = taskId?.let { look.task(it) }
                Live(
                    taskId = taskId ?: "",
                    title = task?.str("title") ?: "",
                    crumb = emptyList(),
                    paused = false,
                    mode = LiveMode.POMODORO,
                    phase = if (phase == "break") LivePhase.BREAK else LivePhase.WORK,
                    pomoIndex = j["phaseIndex"].long()?.toInt() ?: 1,
                    pomoPlan = (ses?.get("planned_pomodoros").long() ?: task?.get("pomodoros").long())?.toInt(),
                    sessionId = sid,
                    phaseSeconds = plen,
                    baseSeconds = plen,
                    anchorAt = phaseEnd - plen * 1000L,
                    startedAt = startedAt,
                    breakSeconds = phaseLen(ses, "break", focus),
                )
            }
            mode == "step" -> {
                val task = leafId?.let { look.task(it) }
                // A row carrying its own stepNo, or one without a top row, supplies stepNo,
                // stepCount, crumb and hasNext. Otherwise all four come from top.
                val head = if ("stepNo" in j || top == null) j else top
                val crumbArr = head["crumb"] as? JsonArray
                // Non-string crumb entries are dropped.
                val crumb = crumbArr?.mapNotNull { it.str() }
                Live(
                    taskId = leafId ?: taskId.orEmpty(),
                    title = task?.str("title") ?: j.str("label").orEmpty(),
                    crumb = crumb?.toList() ?: emptyList(),
                    paused = false,
                    mode = LiveMode.STEP,
                    stepIndex = head["stepNo"].long()?.toInt() ?: 0,
                    stepTotal = head["stepCount"].long()?.toInt() ?: 0,
                    rootId = taskId,
                    hasNext = head["hasNext"].bool() == true,
                    baseSeconds = base,
                    anchorAt = since,
                    startedAt = startedAt,
                )
            }
            else -> {
                // Stopwatch or any other mode: plain elapsed on the leaf, or on
                // the task itself for an explicit stopwatch.
                val id = if (mode != "stopwatch" && leafId != null) leafId else taskId
                val task = id?.let { look.task(it) }
                Live(
                    taskId = id ?: "",
                    title = task?.str("title") ?: j.str("label").orEmpty(),
                    crumb = id?.let { look.crumb(it) } ?: emptyList(),
                    paused = false,
                    mode = LiveMode.STOPWATCH,
                    sessionId = j.str("sessionId"),
                    baseSeconds = base,
                    anchorAt = since,
                    startedAt = startedAt,
                )
            }
        }
        return Item(live, j)
    }

    fun restTimer(since: Long, target: Int, startedAt: Long?): Live = Live(
        taskId = "",
        title = "",
        crumb = emptyList(),
        paused = false,
        mode = LiveMode.STOPWATCH,
        baseSeconds = 0,
        restTarget = target,
        anchorAt = since,
        startedAt = startedAt,
    )

    // ─── Paused and next-step shapes ────────────────────────────────────────

    /** Next-step JSON → [NextStep], filling title and crumb from the lookup. */
    fun next(j: JsonObject): NextStep? {
        val leafId = j.str("leafId") ?: return null
        val task = look.task(leafId)
        // Without rootId the root is resolved from the leaf through the lookup.
        val rootId = j.str("rootId") ?: rootOf(look, leafId)
        return NextStep(
            rootId = rootId,
            leafId = leafId,
            title = task?.str("title") ?: "",
            crumb = (j["crumb"] as? JsonArray)
                ?.mapNotNull { it.str() }
                ?: look.crumb(leafId),
            stepNo = j["stepNo"].long()?.toInt() ?: 0,
            stepCount = j["stepCount"].long()?.toInt() ?: 0,
        )
    }

    /**
     * The next pending step after [leafId] within the same date block of its
     * plan, in depth-first order; when none follows it wraps to the block's
     * earlier steps. Null when the block has no pending step left.
     */
    fun nextAfter(leafId: String): NextStep? {
        val rootId = rootOf(look, leafId)
        val leaves = leaves(rootId)
        // A leaf not found under its root has no next step.
        val me = leaves.indexOfFirst { it.first.str("id") == leafId }
        if (me < 0) return null
        val block = leaves[me].second
        // Look ahead within the block first, then wrap to its start.
        val cand = leaves.drop(me + 1).firstOrNull {
            it.first.str("status") == "pending" && it.second == block
        } ?: leaves.take(me).firstOrNull {
            it.first.str("status") == "pending" && it.second == block
        } ?: return null
        val cid = cand.first.str("id") ?: return null
        val pos = stepPos(look, cand.first)
        return NextStep(
            rootId = rootId,
            leafId = cid,
            title = cand.first.str("title") ?: "",
            crumb = look.crumb(cid),
            stepNo = pos.index,
            stepCount = pos.total,
        )
    }

    /** The plan's leaves in depth-first order, each with its scheduled date,
     *  inherited from the nearest dated ancestor (empty dates count as none). */
    private fun leaves(rootId: String): List<Pair<JsonObject, String?>> {
        val out = mutableListOf<Pair<JsonObject, String?>>()
        fun walk(id: String, inherited: String?) {
            for (k in look.children(id)) {
                // An empty scheduled_date on a child becomes null instead of falling back to the
                // inherited date, so it clears the date for that whole subtree.
                val termin = (k.str("scheduled_date") ?: inherited)
                    ?.takeIf { it.isNotEmpty() }
                val cid = k.str("id") ?: continue
                // A child with no children of its own counts as a leaf. Children without an id are
                // skipped entirely, subtree included.
                if (look.children(cid).isEmpty()) out.add(k to termin)
                else walk(cid, termin)
            }
        }
        // The root's own date seeds the inheritance for its direct children.
        val rootDate = look.task(rootId)?.str("scheduled_date")
        walk(rootId, rootDate)
        return out
    }

    /** One paused entry as a paused [Live]: a pomodoro or stopwatch when it
     *  names a session, a step otherwise; null without a task id. */
    fun paused(p: JsonObject): Live? {
        val taskId = p.str("taskId") ?: return null
        val secs = p["seconds"].long()?.toInt() ?: 0
        val sid = p.str("sessionId")
        val task = look.task(taskId)
        if (sid != null) {
            val ses = look.session(sid)
            // A missing session, or one in any other mode, falls through to the stopwatch shape
            // using the entry's own seconds.
            if (ses != null && ses.str("mode") == "pomodoro") {
                val phase = ses.str("phase") ?: "work"
                val plen = phaseLen(ses, phase, focus)
                // The paused pomodoro shows remaining time: plen 1500 with 300 elapsed gives 1200.
                val elapsed = ses["phase_elapsed_seconds"].long()?.toInt() ?: 0
                // A work phase with nothing elapsed yet counts as not started.
                return Live(
                    taskId = taskId,
                    title = task?.str("title") ?: "",
                    crumb = emptyList(),
                    paused = true,
                    mode = LiveMode.POMODORO,
                    phase = if (phase == "break") LivePhase.BREAK else LivePhase.WORK,
                    pomoIndex = ses["phase_index"].long()?.toInt() ?: 1,
                    pomoPlan = (ses["planned_pomodoros"].long() ?: task?.get("pomodoros").long())?.toInt(),
                    sessionId = sid,
                    phaseSeconds = plen,
                    baseSeconds = plen - elapsed,
                    anchorAt = now,
                    notStarted = phase == "work" && elapsed == 0,
                    breakSeconds = phaseLen(ses, "break", focus),
                )
            }
            // Any other session: an elapsed clock, not a pomodoro.
            return Live(
                taskId = taskId,
                title = task?.str("title") ?: "",
                crumb = emptyList(),
                paused = true,
                mode = LiveMode.STOPWATCH,
                sessionId = sid,
                baseSeconds = secs,
                anchorAt = now,
            )
        }
        // Without a session id the entry is a step, even when the task row is missing locally.
        return pausedStep(taskId, task, secs)
    }

    /** The paused entry in [state] for [taskId] as a paused [Live], if any. */
    fun pausedItem(state: JsonObject?, taskId: String): Live? =
        (state?.get("paused") as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it.str("taskId") == taskId }
            ?.let { paused(it) }

    /** First paused entry in [state], in order, that [keepOut] doesn't
     *  reject. Impure — [paused] reads the lookup. */
    fun firstPaused(state: JsonObject?, keepOut: (Live) -> Boolean): Live? {
        val arr = state?.get("paused") as? JsonArray ?: return null
        for (e in arr) {
            // Entries that aren't objects, or that paused() can't build, are skipped rather than
            // ending the search.
            val live = if (e is JsonObject) paused(e) else null
            if (live != null && !keepOut(live)) return live
        }
        return null
    }

    private fun pausedStep(taskId: String, task: JsonObject?, seconds: Int): Live {
        val pos = task?.let { stepPos(look, it) }
        return Live(
            taskId = taskId,
            title = task?.str("title") ?: "",
            crumb = look.crumb(taskId),
            paused = true,
            mode = LiveMode.STEP,
            stepIndex = pos?.index ?: 0,
            stepTotal = pos?.total ?: 0,
            rootId = rootOf(look, taskId),
            hasNext = pos?.hasNext == true,
            baseSeconds = seconds,
            anchorAt = now,
        )
    }

    /**
     * A paused shape guessed from the local task row alone: a step when the
     * task has a parent, a stopwatch otherwise, with its closed seconds as
     * elapsed. Null when the task isn't in the local DB.
     */
    fun pausedGuess(taskId: String): Live? {
        val task = look.task(taskId) ?: return null
        val secs = look.closedSeconds(taskId).toInt()
        return if (task.str("parent_id") != null) {
            pausedStep(taskId, task, secs)
        } else {
            Live(
                taskId = taskId,
                title = task.str("title") ?: "",
                crumb = emptyList(),
                paused = true,
                mode = LiveMode.STOPWATCH,
                baseSeconds = secs,
                anchorAt = now,
            )
        }
    }

    // ─── Transitions ─────────────────────────────────────────────────────────

    /** Flip [l] (a pomodoro) into its break phase starting at [since],
     *  keeping pomoIndex and startedAt. */
    fun onBreak(l: Live, since: Long): Live {
        val sid = l.sessionId
        val ses = sid?.let { look.session(it) }
        // The break length comes from the session when it is found, otherwise from focus settings.
        val len = phaseLen(ses, "break", focus)
        return l.copy(
            phase = LivePhase.BREAK,
            anchorAt = since,
            phaseSeconds = len,
            baseSeconds = len,
            notStarted = false,
        )
    }

    /** Reset [l] into a paused, ready-to-start shell. A pomodoro goes back to
     *  a fresh work phase whose index moves past the pomodoros already done,
     *  unless it was already not started. */
    fun notStarted(l: Live): Live = when {
        // Non-pomodoro shapes keep their elapsed seconds and only lose the running session start.
        l.mode != LiveMode.POMODORO -> l.copy(
            paused = true, startedAt = null,
        )
        else -> {
            val ses = l.sessionId?.let { look.session(it) }
            val len = phaseLen(ses, "work", focus)
            val idx = if (l.notStarted) l.pomoIndex
            else maxOf(l.pomoIndex + 1, pomodorosDone(l, ses) + 1)
            l.copy(
                paused = true, notStarted = true, phase = LivePhase.WORK,
                pomoIndex = idx, anchorAt = now, startedAt = null,
                phaseSeconds = len, baseSeconds = len,
            )
        }
    }

    /** Pomodoros completed in the session. While a work phase is still in
     *  progress, its blocks up to the rest tap (or now) are added, at least
     *  one. */
    private fun pomodorosDone(l: Live, ses: JsonObject?): Int {
        var done = ses?.get("completed_pomodoros").long()?.toInt() ?: 0
        val phase = ses?.str("phase")
        // The session row's phase wins when it has one; the Live's own phase is used only without
        // a session or a phase.
        val workGrantFlying = when {
            ses != null && phase != null -> phase != "break"
            else -> l.phase == LivePhase.WORK
        }
        if (workGrantFlying) {
            // With no rest tap recorded, or one that can't be parsed, blocks are counted up to
            // now.
            val breakAt = l.sessionId
                ?.let { look.restTappedAt(it) }
                ?.let { toLocal(it) } ?: now
            // A work phase in flight counts as at least one pomodoro even when no block has
            // finished by the rest tap (or now).
            done += maxOf(1, l.pomoBlocksAt(breakAt))
        }
        return done
    }

    /** The running [Live] for an overlay row, picking up the task's paused
     *  session from [state] and falling back to [defaultMode] when neither
     *  names a mode. Null without a task id or when the task is unknown. */
    fun overlayRunning(
        ov: JsonObject,
        state: JsonObject?,
        defaultMode: String?,
    ): Live? {
        val tid = ov.str("taskId") ?: return null
        val leafId = ov.str("leafId")
        // leafId takes precedence. tid only has to be present for the overlay to count.
        val taskId = leafId ?: tid
        val since = toLocal(ov.str("since")) ?: now
        // Closed seconds and the shape both depend on a local task row, so an unknown task yields
        // null.
        val task = look.task(taskId) ?: return null
        val secs = look.closedSeconds(taskId).toInt()
        // A task with a parent runs as a step.
        if (task.str("parent_id") != null) {
            val pos = stepPos(look, task)
            return Live(
                taskId = taskId,
                title = task.str("title") ?: "",
                crumb = look.crumb(taskId),
                paused = false,
                mode = LiveMode.STEP,
                stepIndex = pos.index,
                stepTotal = pos.total,
                rootId = rootOf(look, taskId),
                hasNext = pos.hasNext,
                baseSeconds = secs,
                anchorAt = since,
                startedAt = since,
            )
        }
        var oMode = ov.str("mode")
        // Only the first paused entry for the resolved task that names a session is used.
        val sid = (state?.get("paused") as? JsonArray)
            ?.mapNotNull { it as? JsonObject }
            ?.firstOrNull { it.str("taskId") == taskId && it.str("sessionId") != null }
            ?.let { it.str("sessionId") }
        val ses = sid?.let { look.session(it) }
        // Rest tasks, and tasks in a rest series, always run as a stopwatch.
        val rest = task["rest"].bool() == true ||
            task.str("series_id")?.let { look.task(it)?.get("rest").bool() == true } == true
        if (rest) oMode = "stopwatch"
        else if (oMode == null) oMode = ses?.str("mode") ?: (if (defaultMode == "stopwatch") "stopwatch" else "pomodoro")
        val title = task.str("title") ?: ""
        return if (oMode == "pomodoro") {
            // Phase, elapsed, index and session id come from the session only when it is itself a
            // pomodoro. Otherwise this is a fresh work phase sized by focus settings, and sid is
            // dropped.
            val isPomo = ses?.str("mode") == "pomodoro"
            val phase = (if (isPomo) ses?.str("phase") else null) ?: "work"
            val plen = phaseLen(ses.takeIf { isPomo }, phase, focus)
            val elapsed = if (isPomo) ses?.get("phase_elapsed_seconds").long()?.toInt() ?: 0 else 0
            Live(
                taskId = taskId,
                title = title,
                crumb = emptyList(),
                paused = false,
                mode = LiveMode.POMODORO,
                phase = if (phase == "break") LivePhase.BREAK else LivePhase.WORK,
                pomoIndex = if (isPomo)
                    ses?.get("phase_index").long()?.toInt() ?: 1
                else secs / maxOf(focus.workSeconds, 1) + 1,
                pomoPlan = (if (isPomo) ses?.get("planned_pomodoros").long()?.toInt() else null)
                    ?: task["pomodoros"].long()?.toInt(),
                sessionId = if (isPomo) sid else null,
                phaseSeconds = plen,
                baseSeconds = plen,
                // Backdate the phase start by the session's elapsed phase seconds.
                anchorAt = since - elapsed * 1000L,
                startedAt = since,
                breakSeconds = phaseLen(ses.takeIf { isPomo }, "break", focus),
            )
        } else {
            // The stopwatch keeps the paused session id whatever that session's mode is.
            Live(
                taskId = taskId,
                title = title,
                crumb = emptyList(),
                paused = false,
                mode = LiveMode.STOPWATCH,
                sessionId = sid,
                baseSeconds = secs,
                anchorAt = since,
                startedAt = since,
            )
        }
    }
}
