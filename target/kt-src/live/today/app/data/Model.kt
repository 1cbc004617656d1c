package live.today.app.data

const val REST_MIN_SECONDS = 60
const val REST_MAX_SECONDS = 2 * 60 * 60

/** The rest menu a running, unpaused run offers: pomodoro runs only during a
 *  work phase with a known [Live.sessionId], other runs always; null otherwise. */
fun restMenuOf(l: Live): RestMenu? = when {
    l.isRestTimer || l.paused || l.notStarted -> null
    l.mode == LiveMode.POMODORO ->
        if (l.phase == LivePhase.WORK && l.sessionId != null) RestMenu.POMODORO else null
    else -> RestMenu.TIMER
}

/** The break length, in seconds and clamped to the rest limits, to offer as a
 *  rest during a started pomodoro work phase; null otherwise. */
fun restOfferSeconds(l: Live): Int? = when {
    l.mode == LiveMode.POMODORO && l.phase == LivePhase.WORK && !l.isRestTimer
        && !l.notStarted && l.sessionId != null && l.breakSeconds > 0 ->
        l.breakSeconds.coerceIn(REST_MIN_SECONDS, REST_MAX_SECONDS)
    else -> null
}

/** The main action for [l]: ending a rest or break, finishing a step of a
 *  step run with an open `rootId`, or finishing the task. */
fun primaryOf(l: Live): Primary = when {
    // Checked before isBreak, so a run with both flags ends as a rest.
    l.isRestTimer -> Primary.END_REST
    l.isBreak -> Primary.END_BREAK
    l.mode == LiveMode.STEP && l.rootId != null ->
        if (l.hasNext) Primary.FINISH_STEP else Primary.FINISH_LAST_STEP
    else -> Primary.DONE
}

/** Only the break end is gated: it waits until [Live.sessionId] is known. */
fun primaryReady(l: Live): Boolean = primaryOf(l) != Primary.END_BREAK || l.sessionId != null

/** Applies [e] to this task; fields the edit leaves unset keep their values. */
fun Task.edited(e: TaskEdit): Task {
    var t = this
    e.title?.let { t = t.copy(title = it) }
    e.status?.let { t = t.copy(status = it) }
    // Clearing the day also clears time and duration; setting a day keeps both.
    when (val d = e.day) {
        is Change.To -> t = t.copy(day = d.value,
            time = if (d.value == null) null else t.time,
            scheduledDurationMinutes = if (d.value == null) null else t.scheduledDurationMinutes)
        Change.Keep -> {}
    }
    // Clearing the time drops the duration only when this edit leaves duration unset. An explicit
    // duration is applied below and wins.
    when (val m = e.time) {
        is Change.To -> t = t.copy(
            time = m.value,
            scheduledDurationMinutes = if (m.value == null && e.scheduledDurationMinutes is Change.Keep) {
                null
            } else {
                t.scheduledDurationMinutes
            },
        )
        Change.Keep -> {}
    }
    when (val m = e.scheduledDurationMinutes) {
        is Change.To -> t = t.copy(scheduledDurationMinutes = m.value)
        Change.Keep -> {}
    }
    // Turning remind on clears both clock time and offset. The remindAt and remindOffsetMin steps
    // run after this, so a value set in the same edit wins and turns remind off again.
    e.remind?.let { t = t.copy(remind = it,
        remindAt = if (it) null else t.remindAt,
        remindOffsetMin = if (it) null else t.remindOffsetMin) }
    e.remindBefore?.let { t = t.copy(remindBefore = it) }
    when (val r = e.remindAt) {
        // Setting a clock time turns `remind` off.
        is Change.To -> t = t.copy(remindAt = r.value, remind = if (r.value != null) false else t.remind)
        Change.Keep -> {}
    }
    when (val r = e.remindOffsetMin) {
        // Setting an offset turns `remind` off.
        is Change.To -> t = t.copy(remindOffsetMin = r.value, remind = if (r.value != null) false else t.remind)
        Change.Keep -> {}
    }
    e.note?.let { t = t.copy(note = it) }
    when (val c = e.category) {
        is Change.To -> t = t.copy(category = c.value)
        Change.Keep -> {}
    }
    when (val p = e.pomodoros) {
        is Change.To -> t = t.copy(pomodoros = p.value)
        Change.Keep -> {}
    }
    e.rest?.let { t = t.copy(rest = it) }
    return t
}
