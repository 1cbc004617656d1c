/*
 * Works out which timers to show by reading the running, background and next entries from a state
 * object, then applying one overlay action chosen by its "state" string. Each overlay branch
 * rearranges a mutable front item and an ordered background list, often using promote or undoFront
 * to refill the front. After the branch runs, an empty front is filled first from the head of
 * background, then from a paused row unless an idle clear turned that off. The final next step is
 * dropped if its leaf already has a front or background timer. The helpers below walk "parent_id"
 * links at most 64 times.
 */
package live.today.app.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import live.today.app.data.FocusSettings
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Timers

/**
 * Returns the same instance when the flag already matches; otherwise it copies live with the new
 * flag and keeps src.
 */
private fun Item.withAuto(on: Boolean): Item =
    if (live.auto == on) this else Item(live.copy(auto = on), src)

/**
 * Wire timestamps are shifted by subtracting offsetMs. The now parameter is only a default,
 * because several overlay branches replace it with the overlay's own "since" or "at" stamp.
 */
fun deriveLive(
    state: JsonObject?,
    overlay: JsonObject?,
    look: LiveLookup,
    focus: FocusSettings,
    defaultMode: String?,
    now: Long,
    offsetMs: Long,
): Derived {
    // Shadows the parameter so that branches can move the clock. Code after a branch, including
    // rest and pause building, reads the updated value.
    var now = now
    val cx = Cx(look, focus, now) { parseWireMs(it)?.let { ms -> ms - offsetMs } }

    // The auto flag is true only when the JSON "auto" field is true; if it is missing or false,
    // the flag is cleared.
    var running: Item? = (state?.get("running") as? JsonObject)
        ?.let { o -> cx.item(o, state).withAuto(bool(o["auto"]) == true) }
    val background = mutableListOf<Item>()
    (state?.get("background") as? JsonArray ?: JsonArray(emptyList()))
        .forEach { e ->
            var item = (e as? JsonObject)?.let { cx.item(it, null) }
            if (item != null) { background.add(item) }
        }
    var next: NextStep? = (state?.get("next") as? JsonObject)?.let { cx.next(it) }
    // This is passed to firstPaused at the end. It matches nothing unless stepDone, cancelled or
    // idle narrows it to the tasks they touched.
    var isMine: (Live) -> Boolean = { _ -> false }

    // Takes the head of background and marks it auto; it returns null on an empty list, so callers
    // may leave the front empty.
    fun promote(): Item? {
        if (background.isEmpty()) { return null }
        val it = background.removeAt(0)
        return it.withAuto(true)
    }
    fun Item?.isForegroundRunning() = this?.takeIf { !it.live.paused }
    // A paused or rest front is not returned, so callers that push the old front behind drop a
    // rest timer instead of keeping it.
    fun Item?.goesBehind() = this.isForegroundRunning()?.takeIf { !it.live.isRestTimer }
    // True when the timer's task is the id itself, has it as root, or lies under it.
    fun isFor(live: Live, id: String) = live.taskId == id || live.rootId == id || leafUnder(look, id, live.taskId)

    // Restores what the front timer replaced, as recorded under its "undo" entry.
    fun undoFront(item: Item, stamp: Long): Item? {
        // The order of preference is a matching background timer, then a resumed paused row
        // re-anchored at stamp, then the promoted head. For example, undo {how:"background",
        // taskId:"a"} over background [x, y] with y under "a" removes y and returns it.
        val undo = item.src?.get("undo") as? JsonObject
        val task = undo?.let { str(it, "taskId") }
        val at = if (task == null) -1 else background.indexOfFirst { b -> isFor(b.live, task) }
        val paused = if (undo?.let { str(it, "how") } == "paused" && task != null) {
            cx.pausedItem(state, task)
        } else {
            null
        }
        return when {
            undo?.let { str(it, "how") } == "background" && at >= 0 ->
                background.removeAt(at).withAuto(bool(undo?.get("auto")) == true)
            paused != null -> Item(paused.copy(paused = false, anchorAt = stamp), null)
            else -> promote()
        }
    }

    var justStopped: String? = null   // session whose break just ended
    var freshFill = true   // whether an empty front may be filled from paused rows
    val ov = overlay
    // An unknown or missing state value leaves what was read from state unchanged.
    if (ov != null) when (str(ov, "state")) {
        "running" -> {
            val parallel = bool(ov["parallel"]) == true
            val leaf = str(ov, "leafId") ?: str(ov, "taskId")
            val wasOn = running.goesBehind()   // goes behind a replacing timer
            val alreadyRunning = wasOn?.takeIf { it.live.taskId == leaf }
            val inBackground = background.indexOfFirst { it.live.taskId == leaf }
            // The same leaf already in front with no mode override only clears auto. Otherwise a
            // background copy is reused before a new one is built, and a parallel start keeps the
            // old running front at the background head.
            if (alreadyRunning != null && str(ov, "mode") == null) {
                running = alreadyRunning.withAuto(false)
            } else if (inBackground >= 0) {
                val item = background.removeAt(inBackground)
                if (parallel && wasOn != null) { background.add(0, wasOn.withAuto(false)) }
                running = item
            } else {
                cx.overlayRunning(ov, state, defaultMode)?.let { built ->
                    background.removeAll { b -> b.live.taskId == built.taskId }
                    if (parallel && wasOn != null && wasOn.live.taskId != built.taskId) {
                        background.add(0, wasOn.withAuto(false))
                    }
                    running = Item(built, null)
                }
            }
            // Starting a timer clears the pending next step and any just-ended break session.
            next = null
            justStopped = null
        }
        "front" -> {
            val taskId = str(ov, "taskId")
            // Uses isFor, so an overlay naming a root task can bring forward a timer for one of
            // its leaves.
            val index = if (taskId != null) background.indexOfFirst { b -> isFor(b.live, taskId) } else -1
            if (index >= 0) {
                val item = background.removeAt(index)
                val wasOn = running.goesBehind()
                if (wasOn != null) { background.add(0, wasOn.withAuto(false)) }   // pushed behind
                running = item
            } else if (taskId != null) {
                val wasOn = running.isForegroundRunning()
                if (wasOn != null && isFor(wasOn.live, taskId)) {
                    running = wasOn.withAuto(false)
                }
            }
        }
        "rest" -> {
            val on = running.isForegroundRunning()
            if (on == null || !on.live.isRestTimer) {          // a rest timer already running stays
                // The rest timer starts at the overlay's "since" stamp when present.
                now = cx.toLocal(str(ov, "since")) ?: now
                val wasOn = running.goesBehind()
                if (bool(ov["parallel"]) == true && wasOn != null) {
                    background.add(0, wasOn.withAuto(false))
                }
                // The target comes from the overlay's "targetSeconds", and falls back to the
                // configured break length.
                running = Item(cx.restTimer(now, long_(ov["targetSeconds"])?.toInt() ?: focus.breakSeconds, now), null)
            }
            next = null
            justStopped = null
        }
        "restCancelled" -> {
            // Only a running rest timer is undone; the refill follows the same order as undoFront,
            // using this overlay's "at" stamp.
            val on = running.isForegroundRunning()?.takeIf { it.live.isRestTimer }
            if (on != null) {
                val stamp = cx.toLocal(str(ov, "at")) ?: now
                val undo = on.src?.get("undo") as? JsonObject
                val leaf = undo?.let { str(it, "taskId") }
                val at = if (leaf == null) -1 else background.indexOfFirst { b -> isFor(b.live, leaf) }
                val paused = if (undo?.let { str(it, "how") } == "paused" && leaf != null) {
                    cx.pausedItem(state, leaf)
                } else {
                    null
                }
                var prior: Item? = when {
                    undo != null && str(undo, "how") == "background" && at >= 0 ->
                        background.removeAt(at).withAuto(bool(undo["auto"]) == true)
                    paused != null -> Item(paused.copy(paused = false, anchorAt = stamp), null)
                    else -> promote()
                }
                running = prior
            }
        }
        "paused" -> {
            val taskId = str(ov, "taskId")
            val incoming = cx.toLocal(str(ov, "at"))
            if (incoming != null) { now = incoming }
            val current = running
            // When the front is the named task and still running, any background timer takes its
            // place. With no background, it freezes in front instead: baseSeconds is set from
            // secondsAt(now), so 90 s elapsed becomes baseSeconds 90, paused.
            if (taskId != null && current != null && isFor(current.live, taskId)) {
                if (!current.live.paused) {
                    running = if (background.isNotEmpty()) {
                        promote()
                    } else {
                        // The elapsed time is frozen at the pause moment, and anchorAt is reset
                        // to that moment.
                        Item(current.live.copy(
                            paused = true, baseSeconds = current.live.secondsAt(now),
                            anchorAt = now, auto = false), current.src)
                    }
                }
            } else if (taskId != null && background.any { b -> isFor(b.live, taskId) }) {
                background.removeAll { b -> isFor(b.live, taskId) }
            } else if (taskId != null && current == null && background.isEmpty()) {
                running = cx.pausedGuess(taskId)?.let { Item(it, null) }
            }
        }
        "stepDone" -> {
            val leaf = str(ov, "leafId")
            if (leaf != null) {
                    // cut the step, promote the head of background
                if (running?.live?.taskId == leaf) {
                    running = promote()
                }
                background.removeAll { b -> b.live.taskId == leaf }
                // next comes from nextAfter for the finished leaf, and may be cleared later if
                // that step already has a timer.
                next = cx.nextAfter(leaf)
                isMine = { l -> l.taskId == leaf }
            }
        }
        "cancelled" -> {
            val leaf = str(ov, "taskId")    // rewinds the matching item
            val stamp = cx.toLocal(str(ov, "at")) ?: now
            val on = running.isForegroundRunning()
            if (leaf != null) {
                if (on != null && isFor(on.live, leaf)) {
                    // A running front for the task is rewound. A paused front for it is kept, and
                    // only background matches are removed.
                    running = undoFront(on, stamp)
                } else {
                    background.removeAll { b -> isFor(b.live, leaf) }
                }
                isMine = { l -> isFor(l, leaf) }
            }
        }
        "break" -> {
            val leaf = str(ov, "sessionId")
            now = cx.toLocal(str(ov, "since")) ?: now
            // Only unpaused items of the named session move to break; with no sessionId, nothing
            // changes.
            fun onBreak(it: Item): Item = if (leaf != null && it.live.sessionId == leaf && !it.live.paused) {
                Item(cx.onBreak(it.live, now), it.src)
            } else {
                it
            }
            running = running?.let { onBreak(it) }
            for (i in background.indices) {
                background[i] = onBreak(background[i])
            }
        }
        "idle" -> {
            val task = str(ov, "taskId")
            val leaf = str(ov, "sessionId")
            // An idle overlay with neither id clears every timer and also blocks the paused-row
            // fill.
            if (task == null && leaf == null) {
                running = null
                background.clear()
                freshFill = false
            } else {
                isMine = { l -> (task != null && isFor(l, task)) || (leaf != null && l.sessionId == leaf) }
                // The front is replaced by the promoted head only if it belongs to the named task
                // or session.
                running?.takeIf { isMine(it.live) }
                    ?.let { running = promote() }
                background.removeAll { b -> isMine(b.live) }
            }
        }
        "restEnded" -> running.takeIf { it?.live?.isRestTimer == true }
            ?.let { running = promote() }
        "breakOver" -> {
            val leaf = str(ov, "sessionId")
            // Recorded so that a paused row of this session picked by the fresh fill is shown as
            // not started.
            justStopped = leaf
            running.takeIf { leaf != null && it?.live?.sessionId == leaf }?.let {
                // A paused front, or one with nothing behind it, stays in place but is reset to
                // not started.
                running = if (it.live.paused || background.isEmpty()) Item(cx.notStarted(it.live), it.src) else promote()
            }
            if (leaf != null) { background.removeAll { b -> b.live.sessionId == leaf } }
        }
        else -> Unit
    }
    // Refilling runs after every branch, so a cleared front takes the background head.
    if (running == null && background.isNotEmpty()) {
        running = promote()
    }
    if (running == null && background.isEmpty() && freshFill) {
        running = cx.firstPaused(state, isMine)?.let { item ->
            Item(if (item.sessionId != null && item.sessionId == justStopped) cx.notStarted(item) else item, null)
        }
    }
    val running2 = running
    // A paused front does not count, so a next step whose leaf is only paused in front is kept.
    val fronts = listOfNotNull(running2.isForegroundRunning()) + background
    val background2 = background.map { it.live }

    next?.let { if (fronts.any { b -> b.live.taskId == it.leafId }) next = null }
    return Derived(Timers(front = running2?.live, background = background2, next = next))
}

/**
 * Starts from the leaf's parent, so a leaf equal to rootId returns false. An unknown task, a
 * missing parent or 64 hops also return false.
 */
private fun leafUnder(look: LiveLookup, rootId: String, leafId: String): Boolean {
    var cur: JsonObject? = look.task(leafId)
    var hops = 0
    while (cur != null && hops < 64) {
        hops++
        val parent = str(cur, "parent_id") ?: return false
        if (parent == rootId) {
            return true
        }
        cur = look.task(parent)
    }
    return false
}

/**
 * Returns the highest ancestor found within 64 steps. An unknown id, or one with no "parent_id",
 * returns itself.
 */
internal fun rootOf(look: LiveLookup, id: String): String {
    var at = id
    repeat(64) {
        val parent = look.task(at)?.let { str(it, "parent_id") } ?: return at
        at = parent
    }
    return at
}

/**
 * The position is 1-based among the parent's children. The flag tells whether any later sibling is
 * neither "done" nor "dropped". For siblings [a done, b, c dropped] and leaf b, the result is
 * StepPos(2, 3, false). A leaf not found gives position 0 and false.
 */
internal fun stepPos(look: LiveLookup, leaf: JsonObject): StepPos {
    val parent = str(leaf, "parent_id") ?: return StepPos(0, 0, false)
    val siblings = look.children(parent)
    val at = siblings.indexOfFirst { o -> str(o, "id") == str(leaf, "id") }
    return StepPos(
        at + 1, siblings.size,
        (if (at >= 0) siblings.drop(at + 1) else emptyList())
            .any { o -> str(o, "status") != "done" && str(o, "status") != "dropped" },
    )
}

/**
 * Only "break" selects break_seconds; any other phase, including null, uses work_seconds. A
 * missing session or field falls back to the focus settings.
 */
internal fun phaseLen(ses: JsonObject?, phase: String?, focus: FocusSettings): Int =
    if (phase == "break") {
        long_(ses?.get("break_seconds"))?.toInt() ?: focus.breakSeconds
    } else {
        long_(ses?.get("work_seconds"))?.toInt() ?: focus.workSeconds
    }
