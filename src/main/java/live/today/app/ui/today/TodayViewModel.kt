package live.today.app.ui.today

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import live.today.app.R
import live.today.app.core.Clock
import live.today.app.core.TimeGridLayout
import live.today.app.core.mondayOf
import live.today.app.data.Change
import live.today.app.data.DayState
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Primary
import live.today.app.data.RepoStatus
import live.today.app.data.Span
import live.today.app.data.SpanState
import live.today.app.data.Task
import live.today.app.data.TaskEdit
import live.today.app.data.TaskStatus
import live.today.app.data.Timers
import live.today.app.data.TodayRepository
import live.today.app.data.primaryOf
import live.today.app.data.restOfferSeconds
import live.today.app.ui.ToastMsg
import live.today.app.ui.messageFor

/**
 * Backs both the list and the grid view: [mode]/[view]/[gridView] pick what is shown and
 * [date] is the anchor both read.
 */
@OptIn(ExperimentalCoroutinesApi::class)
class TodayViewModel(
    internal val repo: TodayRepository,
    private val clock: Clock,
    doneOpen: Boolean = false,
    private val saveDoneOpen: (Boolean) -> Unit = {},
    initialMode: SchedMode = SchedMode.LIST,
    initialListView: SchedView = SchedView.DAY,
    initialGridView: GridView = GridView.THREE,
    private val saveMode: (SchedMode) -> Unit = {},
    private val saveListView: (SchedView) -> Unit = {},
    private val saveGridView: (GridView) -> Unit = {},
) : ViewModel() {
    // Set once at construction; it does not follow midnight unless goToday or navigation moves it.
    private val date = MutableStateFlow(clock.today())
    private val mode = MutableStateFlow(initialMode)
    private val view = MutableStateFlow(initialListView)
    private val gridView = MutableStateFlow(initialGridView)

    internal val toastFlow = MutableStateFlow<ToastMsg?>(null)
    val toast: StateFlow<ToastMsg?> = toastFlow.asStateFlow()

    /** Seconds of rest on offer; cleared after [REST_OFFER_TTL_MS]. */
    private val offerFlow = MutableStateFlow<Int?>(null)

    /** Expires the current rest offer. */
    private var offerJob: Job? = null
    val restOffer: StateFlow<Int?> = offerFlow.asStateFlow()

    /** Whether the completed fold is open; persisted through [saveDoneOpen]. */
    private val doneOpenFlow = MutableStateFlow(doneOpen)

    // flatMapLatest drops the previous repo subscription whenever mode, view or date changes.
    private val span: Flow<SpanState?> = combine(mode, view, date) { m, v, d -> Triple(m, v, d) }
        .flatMapLatest { (m, v, d) -> repo.span(m, v, d) }

    // Keyed on gridView instead of view, so switching the list view does not reload the grid span.
    private val gridSpan: Flow<SpanState?> = combine(mode, gridView, date) { m, g, d -> Triple(m, g, d) }
        .flatMapLatest { (m, g, d) -> repo.gridSpan(m, g, d) }

    private val scheduleMeta: Flow<ScheduleMeta> = combine(mode, view, gridView, span, gridSpan) { m, v, g, s, gs ->
        ScheduleMeta(mode = m, view = v, listSpan = s, gridView = g, gridSpan = gs)
    }

    private val day: Flow<DayState> = combine(mode, view, date) { m, v, d -> Triple(m, v, d) }
        .flatMapLatest { (m, v, d) -> repo.day(m, v, d) }

    /** Id of the row just added into the focused day list. */
    private val addedFlow = MutableStateFlow<String?>(null)

    // Bundles four flows so that the ui combine stays within the five-flow typed overloads of
    // combine.
    private val extras: Flow<Extras> = combine(repo.idleSince, offerFlow, doneOpenFlow, addedFlow) { idle, offer, open, added ->
        Extras(idle, offer, open, added)
    }

    // Upstream stays subscribed for 5 s after the last collector leaves, so a brief gap does not
    // restart the repo flows.
    val ui: StateFlow<TodayUi> = combine(day, scheduleMeta, repo.timers, repo.status, extras) { state, meta, timers, status, ex ->
        val (idle, offer, open, added) = ex
        TodayUi(
            state, clock.today(), timers.front, status == RepoStatus.OFFLINE,
            meta.mode, meta.view, meta.listSpan, meta.gridView, meta.gridSpan,
            timers.background, timers.next, idle, offer, open, added,
        )
    }.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5000L),
        repo.timers.value.let { t ->
            TodayUi(
                DayState(date.value, emptyList(), loaded = false),
                clock.today(),
                t.front,
                background = t.background,
                next = t.next,
                idleSince = repo.idleSince.value,
                doneOpen = doneOpenFlow.value,
            )
        },
    )

    fun toggleDone() {
        val open = !doneOpenFlow.value
        doneOpenFlow.value = open
        saveDoneOpen(open)
    }

    private val menuFlow = MutableStateFlow<StartChoice?>(null)
    val startMenu: StateFlow<StartChoice?> = menuFlow.asStateFlow()

    private val undoFlow = MutableStateFlow<UndoAsk?>(null)
    val undoAsk: StateFlow<UndoAsk?> = undoFlow.asStateFlow()

    init {
        viewModelScope.launch {
            // Runs for the view model's lifetime, so an offer is cleared however a rest timer
            // comes to be running.
            repo.timers.collect { timers ->
                // A running rest answers any pending offer.
                if (timers.front?.isRestTimer == true) dismissRestOffer()
            }
        }
    }

    /** The anchor date the nav header shows. */
    val shownDate: LocalDate get() = date.value

    /** Step back by what the current view advances by. */
    fun prev() = step(-1)

    /** Step forward by what the current view advances by. */
    fun next() = step(1)

    /** Jump to today. */
    fun goToday() {
        date.value = clock.today()
    }

    private fun step(dir: Long) {
        if (mode.value == SchedMode.GRID) {
            date.value = when (gridView.value) {
                GridView.DAY -> date.value.plusDays(dir)
                // A 3-day grid moves a whole window per step: Mar 1 steps forward to Mar 4.
                GridView.THREE -> date.value.plusDays(dir * 3)  // advance a window at a time
                GridView.WEEK -> date.value.plusWeeks(dir)
            }
            return
        }
        date.value = when (view.value) {
            SchedView.DAY -> date.value.plusDays(dir)
            SchedView.WEEK -> date.value.plusWeeks(dir)
            // Snaps to the 1st before adding, so Jan 31 steps to Feb 1 rather than Feb 28. After
            // any month step the anchor stays on a month start.
            SchedView.MONTH -> date.value.withDayOfMonth(1).plusMonths(dir)
        }
    }

    // This VM owns the in-session value and forwards every change out to be saved.
    fun setMode(m: SchedMode) {
        mode.value = m
        saveMode(m)
    }

    fun setView(v: SchedView) {
        view.value = v
        saveListView(v)
    }

    fun setGridView(v: GridView) {
        gridView.value = v
        saveGridView(v)
    }

    /** Open [d] in the list's day view. */
    fun openDay(d: LocalDate) {
        date.value = d
        // Mode is saved only when it actually changes; the day view is always saved.
        if (mode.value != SchedMode.LIST) {
            mode.value = SchedMode.LIST
            saveMode(SchedMode.LIST)
        }
        view.value = SchedView.DAY
        saveListView(SchedView.DAY)
    }

    /**
     * The square's one-tap action: a running timer completes, a done task reopens,
     * anything else starts.
     */
    fun tapSquare(task: Task) {
        // The running-timer check comes first, so a done task with a timer still running gets
        // completed, not reopened.
        repo.timers.value.runningFor(task.id)?.let { complete(it) }
            ?: if (task.isDone) act { repo.reopen(task.id) }
            else start(task.id, task.title, parallel = false)
    }

    /**
     * Long-press a square: with another unpaused, manual, non-rest timer in front, offer
     * replace or alongside; otherwise behave like [tapSquare].
     */
    fun longStart(task: Task) {
        // Null when the front timer is this task or this task already runs; then tapSquare handles
        // it and completes that timer.
        val busy = repo.timers.value.front
            ?.takeUnless { it.paused || it.auto || it.isRestTimer || it.taskId == task.id
                || repo.timers.value.runningFor(task.id) != null }
        if (busy != null) menuFlow.value = StartChoice(task.id, task.title, busy.title)
        else tapSquare(task)
    }

    /** Start the leaf a next-step hint points at. */
    fun startNext(n: NextStep) = start(n.leafId, n.title, parallel = false)

    /** Long-press a next-step hint: offer replace or alongside when a timer is in front. */
    fun longStartNext(n: NextStep) {
        val busy = repo.timers.value.front
            ?.takeUnless { it.paused || it.auto || it.isRestTimer }
        if (busy != null) menuFlow.value = StartChoice(n.leafId, n.title, busy.title)
        else startNext(n)
    }

    /** The user's choice from the start menu — [parallel] = run alongside, else replace. */
    fun chooseStart(choice: StartChoice, parallel: Boolean) {
        // Cleared before the start, so the menu closes even if the start then fails.
        menuFlow.value = null
        start(choice.taskId, choice.title, parallel)
    }

    /** Dismiss the start menu without starting anything. */
    fun closeStartMenu() {
        menuFlow.value = null
    }

    /** Start [taskId], then toast what happened with an undo. */
    private fun start(taskId: String, title: String, parallel: Boolean) = act {
        // Starting work refuses any rest still on offer.
        dismissRestOffer()
        repo.start(taskId, parallel)
        // The toast is set only after repo.start returns. If the start fails, act shows the error
        // instead, and the undo reverses this start.
        toastFlow.value = ToastMsg(
            if (parallel) R.string.started_alongside else R.string.started,
            listOf(title),
            { act { repo.cancelStart(taskId) } },
        )
    }

    fun resumeAlongside(t: Task) = start(t.id, t.title, parallel = true)

    fun resumeParked(t: Task) = start(t.id, t.title, parallel = false)

    /**
     * Finish [l]'s timer. Ending a break or rest only reports what got promoted; anything
     * else toasts the finish with an undo and may offer a rest.
     */
    fun finish(l: Live) = act {
        // Captured before the repo call so that promotedBetween can tell what the stop brought to
        // the front.
        val before = repo.timers.value
        repo.finishLive(l)
        when (primaryOf(l)) {
            Primary.END_BREAK, Primary.END_REST -> {
                // Ending a break or rest reports only a promotion. It gives no finish toast, no
                // undo and no rest offer.
                promotedBetween(before, settled(before, l))?.let { up ->
                    toastFlow.value = ToastMsg(R.string.break_up, listOf(up.title))
                }
            }
            else -> {
                finished(l, promotedBetween(before, settled(before, l)))
                restOfferSeconds(l)?.let { offerRest(it) }
            }
        }
    }

    fun takeBreak(l: Live) = act { repo.takeBreak(l) }

    private fun offerRest(seconds: Int) {
        // Cancels the earlier expiry so it cannot clear a newer offer before that offer's own TTL.
        offerJob?.cancel()
        offerFlow.value = seconds
        offerJob = viewModelScope.launch {
            delay(REST_OFFER_TTL_MS)
            offerFlow.value = null
        }
    }

    fun dismissRestOffer() {
        offerJob?.cancel()
        offerFlow.value = null
    }

    /** Start the offered rest, with an undo that cancels it. */
    fun acceptRestOffer() {
        // Read before dismissRestOffer, which nulls it. With no offer up, nothing starts.
        val seconds = offerFlow.value ?: return
        dismissRestOffer()
        act {
            repo.startRest(seconds)
            toastFlow.value = ToastMsg(R.string.rest_started, undo = { act { repo.cancelRest() } })
        }
    }

    fun completeTask(t: Task) = act {
        // Captured before completing, so undo restores the pre-completion statuses.
        val undo = undoStatuses(t)
        repo.complete(t.id)
        toastFlow.value = ToastMsg(R.string.finished, listOf(t.title), undo = { act { restoreStatuses(undo) } })
    }

    /** Complete [l]'s task, toast what it promoted, and maybe offer a rest. */
    fun complete(l: Live) = act {
        // Captured before the repo call so that promotedBetween can tell what the stop brought to
        // the front.
        val before = repo.timers.value
        repo.completeLive(l)
        finished(l, promotedBetween(before, settled(before, l)))
        restOfferSeconds(l)?.let { offerRest(it) }
    }

    /**
     * The timers after stopping [stopped]. When it was in front with something parked
     * behind, waits up to [SETTLE_MS] for the timers to change.
     */
    private suspend fun settled(before: Timers, stopped: Live): Timers {
        val front = before.front
        // Only a stopped front timer with something parked behind it can promote anything. Every
        // other case reads the timers at once instead of waiting up to SETTLE_MS.
        if (front == null || !sameItem(front, stopped) || before.background.isEmpty()) {
            return repo.timers.value
        }
        // Waits for the first timers value that differs from before, because a parked timer's
        // promotion can land after the repo call returns. If nothing changes within SETTLE_MS, the
        // current value is used, and that may still equal before.
        return withTimeoutOrNull(SETTLE_MS) { repo.timers.first { it != before } } ?: repo.timers.value
    }

    /** The timer a stop brought to the front: the new front timer when it was behind before. */
    private fun promotedBetween(before: Timers, after: Timers): Live? {
        val up = after.front ?: return null
        return up.takeIf { before.background.any { sameItem(it, up) } }
    }

    private fun finished(l: Live, up: Live? = null) {
        // Undoing a finish reopens the task rather than restarting its timer.
        val undo = { act { repo.reopen(l.taskId) } }
        toastFlow.value = if (up != null) {
            ToastMsg(R.string.finished_up, listOf(l.title, up.title), undo)
        } else {
            ToastMsg(R.string.finished, listOf(l.title), undo)
        }
    }

    /**
     * Stop the current segment only — the task stays open. The toast reports what the stop
     * promoted, or that a parked item went back to the list.
     */
    fun pause(l: Live) = act {
        val before = repo.timers.value
        repo.pause(l.taskId)
        val up = promotedBetween(before, settled(before, l))
        if (up != null) {
            toastFlow.value = ToastMsg(R.string.paused_up, listOf(l.title, up.title))
        } else if (before.background.any { sameItem(it, l) }) {
            toastFlow.value = ToastMsg(R.string.paused_to_list, listOf(l.title))
        }
    }

    fun resume(l: Live) = start(l.taskId, l.title, parallel = false)

    /** Bring a parked timer to the front. */
    fun front(l: Live) = act { repo.bringToFront(l.taskId) }

    /**
     * Cancel a timer. Under [UNDO_ASK_AFTER_MS] it happens at once; older ones ask first
     * through [undoAsk] and [confirmUndo].
     */
    fun undo(l: Live) {
        // A timer with no start time cannot be undone; the call does nothing.
        val startedMs = l.startedAt ?: return
        // Whole minutes, rounded down: a timer started 7 min 59 s ago reports 7.
        val mins = ((clock.now() - startedMs) / 60_000).toInt()
        // Strictly greater, so a timer exactly 5 minutes old is still cancelled at once.
        if (clock.now() - startedMs > UNDO_ASK_AFTER_MS) {
            undoFlow.value = UndoAsk(l, mins)
        } else act { cancel(l) }
    }

    /** Cancel the timer [undo] asked about. */
    fun confirmUndo() {
        undoFlow.value?.let {
            // Cleared before launching, so a second confirm finds null and cannot cancel twice.
            undoFlow.value = null
            act { cancel(it.live) }
        }
    }

    /** A rest timer is cancelled as a rest; any other timer's start is reversed. */
    private suspend fun cancel(l: Live) {
        if (l.isRestTimer) repo.cancelRest() else repo.cancelStart(l.taskId)
    }

    /** Dismiss the undo question and keep the timer. */
    fun keepUndo() {
        undoFlow.value = null
    }

    /** Move all [overdue] rows to today, with an undo that puts each back on its old day. */
    fun moveAllToday(overdue: List<Task>) {
        // Each row keeps its own old day, so the undo moves them back one by one.
        val before = overdue.map { it.id to it.day }   // the before-image the toast can undo
        // Read once, so every row moves to the same day even across midnight.
        val today = clock.today()
        act {
            repo.moveToDay(overdue.map { it.id }, today)
            toastFlow.value = ToastMsg(
                R.string.moved_n, listOf(before.size),
                { act { before.forEach { (id, day) -> repo.moveToDay(listOf(id), day) } } },
            )
        }
    }

    /**
     * Add a task; returns the new id, or null on failure after toasting the error.
     * A plain add into the focused day list is remembered as [TodayUi]'s added row.
     */
    suspend fun add(title: String, date: LocalDate?, parentId: String?): String? =
        try {
            repo.addTask(title, date, parentId).also { id ->
                if (parentId == null && date == this.date.value
                    && mode.value == SchedMode.LIST && view.value == SchedView.DAY
                ) addedFlow.value = id
            }
        } catch (e: Exception) {
            // Rethrown so that a cancelled caller stays cancelled instead of getting null and an
            // error toast.
            if (e is CancellationException) throw e
            toastFlow.value = ToastMsg(messageFor(e)); null
        }

    /**
     * Move [task] to [targetDay] at [targetTime] (`null` clears the time). A drop onto the
     * same day and time does nothing; otherwise the toast carries an undo.
     */
    fun scheduleTask(task: Task, targetDay: LocalDate, targetTime: String?) {
        val prevDay = task.day
        val prevTime = task.time
        // The undo also writes back the duration held before the move.
        val prevDuration = task.scheduledDurationMinutes
        // A drop onto the same slot makes no repo call and shows no toast.
        if (prevDay == targetDay && prevTime == targetTime) return
        act {
            repo.update(task.id, TaskEdit(day = Change.To(targetDay), time = Change.To(targetTime)))
            val undo = {
                act {
                    repo.update(
                        task.id,
                        TaskEdit(
                            day = Change.To(prevDay),
                            time = Change.To(prevTime),
                            scheduledDurationMinutes = Change.To(prevDuration),
                        ),
                    )
                }
            }
            // Month/day without padding: March 7 gives "3/7".
            val label = "${targetDay.monthValue}/${targetDay.dayOfMonth}"
            toastFlow.value = if (targetTime != null) {
                ToastMsg(R.string.tg_moved_time, listOf(label, targetTime), undo)
            } else {
                ToastMsg(R.string.tg_cleared_time, listOf(label), undo)
            }
        }
    }

    /**
     * Resize [task] to [minutes], clamped to 15 minutes … 12 hours, with the pomodoro count
     * following the duration. The toast carries an undo.
     */
    fun resizeTask(task: Task, minutes: Int) {
        // For example, 5 becomes 15 and 800 becomes 720.
        val clamped = minutes.coerceIn(15, 720)
        val pomodoros = TimeGridLayout.pomodorosFromMinutes(clamped)
        val prevDuration = task.scheduledDurationMinutes
        val prevPomos = task.pomodoros
        act {
            repo.update(
                task.id,
                TaskEdit(scheduledDurationMinutes = Change.To(clamped), pomodoros = Change.To(pomodoros)),
            )
            // Whole hours show as hours: 120 gives "2h", while 90 gives "90m" and 45 gives "45m".
            val label = if (clamped >= 60 && clamped % 60 == 0) "${clamped / 60}h" else "${clamped}m"
            toastFlow.value = ToastMsg(
                R.string.tg_resized, listOf(label),
                {
                    act {
                        repo.update(
                            task.id,
                            TaskEdit(
                                scheduledDurationMinutes = Change.To(prevDuration),
                                pomodoros = Change.To(prevPomos),
                            ),
                        )
                    }
                },
            )
        }
    }

    /**
     * Create a task on [date], timed at [time] for [durationMinutes] when a time is given.
     * Returns the new id, or null on failure after toasting the error.
     */
    suspend fun quickCreateAt(title: String, date: LocalDate, time: String?, durationMinutes: Int): String? =
        try {
            repo.addScheduledTask(
                title, date, time,
                if (time != null) TimeGridLayout.pomodorosFromMinutes(durationMinutes) else null,
                if (time != null) durationMinutes else null,
            )
        } catch (e: Exception) {
            // Rethrown so that a cancelled caller stays cancelled instead of getting null and an
            // error toast.
            if (e is CancellationException) throw e
            toastFlow.value = ToastMsg(messageFor(e)); null
        }

    fun refresh() = act { repo.refresh() }

    fun dismissToast() {
        toastFlow.value = null
    }

    private fun act(block: suspend () -> Unit) {
        viewModelScope.launch {
            try {
                block()
            } catch (e: Exception) {
                // Cancellation is rethrown so that clearing the view model is not reported as an
                // error toast. Every other failure in block becomes a toast and is not rethrown.
                if (e is CancellationException) throw e
                toastFlow.value = ToastMsg(messageFor(e))
            }
        }
    }

    private data class Extras(val idle: Long?, val offer: Int?, val doneOpen: Boolean, val added: String?)

    /** A start asked for while another timer is in front: replace it or run alongside. */
    data class StartChoice(
        val taskId: String,

        /** Title of the task to start. */
        val title: String,

        /** Title of the timer currently in front. */
        val frontTitle: String,
    )

    /** An undo of a timer older than [UNDO_ASK_AFTER_MS], waiting for confirmation. */
    data class UndoAsk(val live: Live, val minutes: Int)

    companion object {
        /** How long an offered rest stays up. */
        const val REST_OFFER_TTL_MS: Long = 300_000L

        /** Undoing a timer older than this asks first. */
        const val UNDO_ASK_AFTER_MS: Long = 300_000L  // 5 min

        /** How long to wait for a stop to promote the next timer before reading the result. */
        const val SETTLE_MS: Long = 800L
    }
}

/** The statuses of [t] and all its steps, to put back when a completion is undone. */
internal fun undoStatuses(t: Task): List<Pair<String, TaskStatus>> =
    listOf(t.id to t.status) + t.steps.flatMap { undoStatuses(it) }

// The list's day: read only while the list shows a single day; otherwise an empty, unloaded day
// on the anchor.
private fun TodayRepository.day(mode: SchedMode, view: SchedView, anchor: LocalDate): Flow<DayState> =
    if (mode != SchedMode.LIST || view != SchedView.DAY) flowOf(DayState(anchor, emptyList(), loaded = false))
    else day(anchor)

// The list's week or month span while the list shows one; otherwise null.
private fun TodayRepository.span(mode: SchedMode, view: SchedView, anchor: LocalDate): Flow<SpanState?> =
    if (mode != SchedMode.LIST) flowOf(null) else when (view) {
        SchedView.DAY -> flowOf(null)
        SchedView.WEEK -> span(Span.WEEK, anchor)
        SchedView.MONTH -> span(Span.MONTH, anchor)
    }

// The days the time grid shows while the grid is open; otherwise null. Three days that cross a
// week boundary need both weeks.
private fun TodayRepository.gridSpan(mode: SchedMode, view: GridView, anchor: LocalDate): Flow<SpanState?> =
    if (mode != SchedMode.GRID) flowOf(null) else when (view) {
        GridView.DAY -> DaySpanFlow(day(anchor), anchor)
        GridView.THREE -> {
            val days = TimeGridLayout.threeDays(anchor)
            if (mondayOf(days.first()) == mondayOf(days.last())) DatesSpanFlow(span(Span.WEEK, anchor), days)
            else combine(span(Span.WEEK, days.first()), span(Span.WEEK, days.last())) { a, b -> combineSpans(days, a, b) }
        }
        GridView.WEEK -> span(Span.WEEK, anchor)
    }
