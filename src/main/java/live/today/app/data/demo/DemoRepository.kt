package live.today.app.data.demo

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import live.today.app.core.Clock
import live.today.app.core.mondayOf
import live.today.app.data.CoverageCell
import live.today.app.data.DayCoverage
import live.today.app.data.DayState
import live.today.app.data.Device
import live.today.app.data.DeviceKind
import live.today.app.data.FarmCell
import live.today.app.data.FarmDay
import live.today.app.data.FocusSettings
import live.today.app.data.ItemsState
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.LivePhase
import live.today.app.data.PairRequestInfo
import live.today.app.data.Primary
import live.today.app.data.RepeatsState
import live.today.app.data.RepoStatus
import live.today.app.data.RestMenu
import live.today.app.data.ReviewText
import live.today.app.data.Shares
import live.today.app.data.Span
import live.today.app.data.SpanState
import live.today.app.data.Stat
import live.today.app.data.Task
import live.today.app.data.TaskEdit
import live.today.app.data.TaskStatus
import live.today.app.data.TimeLog
import live.today.app.data.Timers
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.data.UntimedAs
import live.today.app.data.WeekReview
import live.today.app.data.edited
import live.today.app.data.primaryOf
import live.today.app.data.restMenuOf

/**
 * Folds unrecorded into rest and restAuto: rest 2, restAuto 1, unrecorded 3 become 5, 4, 0.
 */
fun Shares.restReckoned(): Shares =
    copy(rest = rest + unrecorded, unrecorded = 0, restAuto = restAuto + unrecorded, restMode = true)

fun DayCoverage.restReckoned(): DayCoverage = copy(
    shares = shares.restReckoned(),
    cells = cells.map { c -> if (c.kind != FarmCell.NONE) c
        else CoverageCell(FarmCell.REST, imported = true, auto = true) },
    unclassified = emptyList())

fun List<Task>.findTask(id: String): Task? = firstNotNullOfOrNull { it.find(id) }
@JvmName("findTaskIn") fun findTask(tasks: List<Task>, id: String): Task? = tasks.findTask(id)

fun List<Task>.mapTree(id: String, f: (Task) -> Task): List<Task> = map {
    // Branches that don't contain id are reused as they are; only the path down to id is copied.
    if (it.id == id) f(it) else if (!it.contains(id)) it else it.copy(steps = it.steps.mapTree(id, f))
}

@JvmName("mapTreeIn") fun mapTree(tasks: List<Task>, id: String, f: (Task) -> Task): List<Task> = tasks.mapTree(id, f)
@JvmName("findParentIn") fun findParentOf(task: Task, id: String): Task? = task.findParentOf(id)

fun Task.findParentOf(id: String): Task? {
    if (steps.any { it.id == id }) return this
    for (s in steps) {
        val r = s.findParentOf(id)
        if (r != null) return r
    }
    return null
}

/**
 * In-memory [TodayRepository]: seeded demo data, a live timer, check/uncheck at every level
 * (always rolls up), add/update/delete, repeat, review, and flows that emit as the data changes.
 * State lives only for this process.
 */
class DemoRepository(
    internal val clock: Clock = Clock.system,
    private val workSeconds: Int = 1500,
    private val breakSeconds: Int = 300,
    untimed: UntimedAs = UntimedAs.UNRECORDED,
) : TodayRepository {

    /**
     * Taken once at construction and never advanced, even if the process outlives the day.
     */
    internal val today: LocalDate = clock.today()

    /**
     * at is the rule's index in the rule list; runs are the ids of the top-level tasks that were
     * in its series.
     */
    data class Stopped(val rule: Task, val at: Int, val runs: List<String>)

    // A saved demo weekly review: who saved it, when, and how many versions it has.
    data class DemoReview(
        val text: ReviewText,
        val authorId: String?,
        val savedAt: Long?,
        val versions: Int,
    )

    /**
     * A deleted entry holds the task, its parent id (null for a top-level row) and its index among
     * its siblings.
     */
    data class State(
        val tasks: List<Task>,
        val live: Live?,
        val background: List<Live> = emptyList(),
        val rules: List<Task> = emptyList(),
        val weeks: Map<String, Map<LocalDate, TaskStatus>> = emptyMap(),
        val stopped: Map<String, Stopped> = emptyMap(),
        val deleted: Map<String, Triple<Task, String?, Int>> = emptyMap(),
        val reviews: Map<LocalDate, DemoReview> = emptyMap(),
        val logged: List<TimeLog> = emptyList(),
        // The timer a rest interrupted; cancelRest resumes it.
        val restPaused: Live? = null,
    )

    private val state = MutableStateFlow(
        State(
            tasks = DemoData.tasks(today),
            live = null,
            rules = DemoData.rules(today).map { it.toTask() },
            weeks = DemoData.rules(today).associate { it.id to it.week },
            reviews = mapOf(
                mondayOf(today) to DemoReview(DemoData.review, null, null, 0),
                mondayOf(today).minusDays(7) to DemoReview(
                    DemoData.lastWeekReview, "d-claude",
                    clock.now() - 517_200_000L, 1,
                ),
            ),
        ),
    )

    // User-visible timer state. Every mutation emits both flows so they always agree.
    private val liveFlow = MutableStateFlow<Live?>(null)
    private val timersFlow = MutableStateFlow(Timers())
    override val live: StateFlow<Live?> = liveFlow.asStateFlow()
    override val timers: StateFlow<Timers> = timersFlow.asStateFlow()
    override val status: StateFlow<RepoStatus> = MutableStateFlow(RepoStatus.ONLINE).asStateFlow()

    private val devicesFlow = MutableStateFlow<List<Device>?>(DemoData.devices(clock.now()))
    override val devices: StateFlow<List<Device>?> = devicesFlow.asStateFlow()

    // Since when nothing has been running while untimed time counts as rest; null otherwise.
    private val idleFlow = MutableStateFlow<Long?>(null)
    override val idleSince: StateFlow<Long?> = idleFlow.asStateFlow()

    // How untimed time is counted.
    private val untimedFlow = MutableStateFlow(untimed)
    override val untimedAs: StateFlow<UntimedAs> = untimedFlow.asStateFlow()

    init {
        // Start with a pomodoro already under way.
        val now = clock.now()
        // With the default 1500 s work length, 872 s left means the block began 628 s, i.e. 628
        // 000 ms, before now.
        setLive(
            Live(
                taskId = "t-report",
                title = "写周报",
                crumb = emptyList(),
                paused = false,
                mode = LiveMode.POMODORO,
                phase = LivePhase.WORK,
                pomoIndex = 2,
                pomoPlan = 3,
                sessionId = "demo-session",
                phaseSeconds = workSeconds,
                baseSeconds = 872,
                anchorAt = now,
                startedAt = clock.now() - (workSeconds - 872) * 1000L,
                breakSeconds = breakSeconds,
            ),
        )
    }

    override val focus: StateFlow<FocusSettings> =
        MutableStateFlow(FocusSettings(workSeconds = workSeconds, breakSeconds = breakSeconds)).asStateFlow()

    override suspend fun refresh() {}

    override suspend fun setUntimedAs(value: UntimedAs) {
        untimedFlow.value = value
        when {
            value != UntimedAs.REST -> idleFlow.value = null
            // Nothing running when switching to REST starts idle now; setting REST again while
            // idle restarts the stamp.
            timersFlow.value.running.isEmpty() -> idleFlow.value = clock.now()
        }
    }

    override fun day(date: LocalDate): Flow<DayState> = DemoDayFlow(state, date, this)

    override fun span(span: Span, anchor: LocalDate): Flow<SpanState> = SpanStateFlow(state, span, anchor, this)

    /** Scheduled tasks anywhere in the tree, every level. */
    internal fun dated(tasks: List<Task>): List<Task> = tasks.flatMap { listOfNotNull(it.takeIf { t -> t.day != null }) + dated(it.steps) }

    override fun items(): Flow<ItemsState> = state.map { ItemsState(it.tasks) }

    override fun task(id: String): Flow<Task?> = state.map { findTask(it.tasks + it.rules, id) }

    override fun repeats(): Flow<RepeatsState> = RepeatsFlow(state, this)

    override fun farm(date: LocalDate): Flow<Stat<FarmDay>> =
        combine(state, untimedFlow) { it, untimedAs -> farmStat(it, untimedAs, date, this) }

    // The phone's own time of day, in minutes.
    internal fun nowMinute(): Int {
        // The system time zone decides the minute, e.g. 14:35 gives 875.
        val t = Instant.ofEpochMilli(clock.now()).atZone(ZoneId.systemDefault()).toLocalTime()
        return t.hour * 60 + t.minute
    }

    override suspend fun logTime(entry: TimeLog) {
        // Entries are appended as given; duplicates are kept.
        state.update { it.copy(logged = it.logged + entry) }
    }

    override fun review(week: LocalDate?): Flow<Stat<WeekReview>> =
        combine(state, untimedFlow) { it, untimedAs -> reviewStat(it, untimedAs, week, this) }

    override suspend fun update(taskId: String, edit: TaskEdit) {
        // Existence is checked across tasks and rules; the edit is applied to both trees, and only
        // tasks roll up.
        val haystack = state.value.tasks + state.value.rules
        if (findTask(haystack, taskId) == null) throw TodayException.NotFound()
        state.update {
            it.copy(
                tasks = mapTree(it.tasks, taskId) { t -> t.edited(edit) }.map(::rollUp),
                rules = mapTree(it.rules, taskId) { t -> t.edited(edit) },
            )
        }
    }

    override suspend fun setRepeat(taskId: String, days: List<Int>) {
        // Duplicates removed and days sorted, e.g. [3, 1, 3] becomes [1, 3].
        val ticks = days.distinct().sorted()
        // Resolves either a rule id or a run whose series rule still exists; a run of a stopped
        // rule counts as not repeating.
        val repeating = state.value.rules.firstOrNull { it.id == taskId }?.id
            ?: findTask(state.value.tasks, taskId)?.seriesId?.takeIf { id -> state.value.rules.any { it.id == id } }
        // An empty day list on a repeating item stops the rule; on anything else it changes
        // nothing.
        if (repeating != null && ticks.isEmpty()) {
            stopRepeat(repeating)
            return
        }
        state.update {
            when {
                // Editing an existing rule: it and all its runs take the new days.
                repeating != null -> it.copy(
                    rules = mapTree(it.rules, repeating) { r -> r.copy(repeat = ticks) },
                    tasks = it.tasks.map { t -> if (t.seriesId == repeating) t.copy(repeat = ticks) else t },
                )

                // Making a top-level task repeat: a new rule is built from it, and the task joins
                // the series as a run (its status counts for this week if it falls in it).
                ticks.isNotEmpty() -> it.tasks.firstOrNull { t -> t.id == taskId }?.let { task ->
                    val ruleId = "r-${UUID.randomUUID()}"
                    val template = Task(
                        id = ruleId,
                        title = task.title,
                        status = TaskStatus.PENDING,
                        time = task.time,
                        pomodoros = task.pomodoros,
                        steps = task.steps.map { s -> ruleCopy(s, ruleId, listOf(task.title)) },
                        remind = task.remind,
                        remindBefore = task.remindBefore,
                        note = task.note,
                        repeat = ticks,
                        category = task.category,
                        rest = task.rest,
                        inRule = true,
                    )
                    // History is seeded only when the task's day falls in the current week;
                    // otherwise the new rule starts with an empty week map.
                    val history = task.day?.takeIf { d -> inWeekOf(d) }?.let { d -> mapOf(d to task.status) } ?: emptyMap()
                    it.copy(
                        tasks = mapTree(it.tasks, taskId) { t -> t.copy(seriesId = ruleId, repeat = ticks) },
                        rules = listOf(template) + it.rules,
                        weeks = it.weeks + (ruleId to history),
                    )
                } ?: it
                else -> it
            }
        }
    }

    // Whether d falls in the current Monday–Sunday week.
    private fun inWeekOf(d: LocalDate): Boolean = !d.isBefore(mondayOf(today)) && d.isBefore(mondayOf(today).plusDays(7))

    // A step copied under a rule: id prefixed by its parent, pending, no day, part of the rule.
    private fun ruleCopy(task: Task, parent: String, crumb: List<String>): Task {
        // Ids nest under the rule, e.g. step "s1" under rule "r-x" becomes "r-x-s1" and its own
        // step "s2" becomes "r-x-s1-s2".
        val id = "$parent-${task.id}"
        return task.copy(
            id = id, status = TaskStatus.PENDING, parentId = parent, day = null,
            pomosDone = 0, seconds = 0,
            steps = task.steps.map { s -> ruleCopy(s, id, crumb + task.title) },
            crumb = crumb, seriesId = null, inRule = true,
        )
    }

    // Rollup: a delete changes the parent's completion.
    override suspend fun delete(taskId: String) {
        // A rule is stopped rather than deleted.
        if (state.value.rules.any { it.id == taskId }) {
            // A rule goes to the stopped map, so its undo runs through restoreRepeat.
            stopRepeat(taskId)
            return
        }
        state.update { s ->
            val index = s.tasks.indexOfFirst { it.id == taskId }
            when {
                index >= 0 -> s.copy(
                    tasks = s.tasks.filterIndexed { i, _ -> i != index },
                    deleted = s.deleted + (taskId to Triple(s.tasks[index], null, index)),
                )

                else -> {
                    val inRules = findTask(s.rules, taskId) != null
                    val source = if (inRules) s.rules else s.tasks
                    val parent = source.firstNotNullOfOrNull { findParentOf(it, taskId) }
                    when (parent) {
                        null -> s
                        else -> {
                            // The index is taken from the parent as it was before pruning, so
                            // parent.steps[i] is the step being removed.
                            val i = parent.steps.indexOfFirst { it.id == taskId }
                            val pruned = mapTree(source, parent.id) { p -> p.copy(steps = p.steps.filter { it.id != taskId }) }
                            // Rule trees are never rolled up; only the task tree is.
                            if (inRules) s.copy(
                                rules = pruned,
                                deleted = s.deleted + (taskId to Triple(parent.steps[i], parent.id, i)),
                            )
                            else s.copy(
                                tasks = pruned.map(::rollUp),
                                deleted = s.deleted + (taskId to Triple(parent.steps[i], parent.id, i)),
                            )
                        }
                    }
                }
            }
        }
        // Timers whose task can no longer be found in the task tree are dropped without booking
        // their time.
        val s = state.value
        val alive = { l: Live -> l.isRestTimer || findTask(s.tasks, l.taskId) != null }
        setTimers(s.live?.takeIf(alive), s.background.filter(alive))
    }

    // UNDO — put the row back where it was.
    override suspend fun restore(taskId: String) {
        // A stopped rule id is checked first; an id with no deleted entry leaves the state
        // unchanged.
        if (state.value.stopped.containsKey(taskId)) {
            restoreRepeat(taskId)
            return
        }
        state.update { s ->
            val (task, parent, at) = s.deleted[taskId] ?: return@update s
            when (parent) {
                null -> s.copy(
                    // coerceIn: `at` may be stale — always land.
                    tasks = s.tasks.toMutableList().apply { add(at.coerceIn(0, size), task) },
                    deleted = s.deleted - taskId,
                )

                else -> {
                    // Applied to both trees, since the parent may be a task or a rule step.
                    val p: (Task) -> Task = { t ->
                        t.copy(
                            steps = t.steps.toMutableList().apply { add(at.coerceIn(0, size), task) },
                        )
                    }
                    s.copy(tasks = mapTree(s.tasks, parent, p).map(::rollUp), rules = mapTree(s.rules, parent, p), deleted = s.deleted - taskId)
                }
            }
        }
    }

    // STOP = remove the rule; its runs stay but lose their series and repeat days.
    override suspend fun stopRepeat(ruleId: String) {
        // The week map for the rule is left in place, so restoring it brings its past run statuses
        // back with it.
        state.update { s ->
            val index = s.rules.indexOfFirst { it.id == ruleId }
            when {
                index < 0 -> s
                else -> {
                    // Only top-level tasks are checked for the series id.
                    val runs = s.tasks.filter { it.seriesId == ruleId }.map(Task::id)
                    s.copy(
                        rules = s.rules.filterIndexed { i, _ -> i != index },
                        stopped = s.stopped + (ruleId to Stopped(s.rules[index], index, runs)),
                        tasks = s.tasks.map { t -> if (t.id in runs) t.copy(seriesId = null, repeat = emptyList()) else t },
                    )
                }
            }
        }
    }

    // UNDO — the rule comes back in its old position with every run tied to it again.
    override suspend fun restoreRepeat(ruleId: String) {
        state.update { s ->
            val stopped = s.stopped[ruleId] ?: return@update s
            s.copy(
                rules = s.rules.toMutableList().apply { add(stopped.at.coerceIn(0, size), stopped.rule) },
                tasks = s.tasks.map { t ->
                    if (t.id in stopped.runs) t.copy(seriesId = ruleId, repeat = stopped.rule.repeat)
                    else t
                },
                stopped = s.stopped - ruleId,
            )
        }
    }

    override suspend fun addRepeat(title: String, date: LocalDate): String {
        // A new task repeating every day; the rule id is the series the task joined.
        val id = addTask(title, date)
        // Days 0 to 6 make it repeat on all seven days; the task's series id is the new rule id.
        setRepeat(id, (0..6).toList())
        return findTask(state.value.tasks, id)?.seriesId ?: throw TodayException.NotFound()
    }

    // Review

    override suspend fun saveReview(text: ReviewText, week: LocalDate?) {
        // Reviews are keyed by the week's Monday; a null week means the current week. The seeded
        // current week starts at 0, so its first save makes version 1.
        val key = mondayOf(week ?: today)
        state.update { s ->
            s.copy(
                reviews = s.reviews + (key to DemoReview(
                    text = text,
                    authorId = "d-phone",
                    savedAt = clock.now(),
                    // Each save bumps the week's version count.
                    versions = (s.reviews[key]?.versions ?: 0) + 1,
                )),
            )
        }
    }

    override suspend fun addScheduledTask(
        title: String,
        date: LocalDate,
        time: String?,
        pomodoros: Int?,
        scheduledDurationMinutes: Int?,
    ): String {
        val id = UUID.randomUUID().toString()
        state.update { s ->
            val task = Task(
                id = id,
                title = title,
                status = TaskStatus.PENDING,
                day = date,
                time = time,
                scheduledDurationMinutes = scheduledDurationMinutes,
                pomodoros = pomodoros,
                remind = time != null,
                remindBefore = if (time != null) 15 else 0,
            )
            s.copy(tasks = listOf(task) + s.tasks)
        }
        return id
    }

    // Mutations

    override suspend fun addTask(title: String, date: LocalDate?, parentId: String?): String {
        val id = UUID.randomUUID().toString()
        state.update { s ->
            when (parentId) {
                // A task without a date goes to the inbox; with a date it is pending. Steps are
                // always pending, appended last, and inherit the parent's rule flag.
                null -> s.copy(tasks = listOf(Task(id, title, if (date == null) TaskStatus.INBOX else TaskStatus.PENDING, day = date)) + s.tasks)
                else -> {
                    val p: (Task) -> Task = { t ->
                        t.copy(
                            steps = t.steps + Task(
                                id,
                                title,
                                TaskStatus.PENDING,
                                parentId = parentId,
                                day = date,
                                crumb = t.crumb + t.title,
                                inRule = t.inRule,
                            ),
                        )
                    }
                    s.copy(tasks = mapTree(s.tasks, parentId, p), rules = mapTree(s.rules, parentId, p))
                }
            }
        }
        return id
    }

    // Timer

    override suspend fun start(taskId: String, parallel: Boolean) {
        val s = state.value
        // Only the task tree is searched, so a rule or a step inside one throws NotFound.
        val task = findTask(s.tasks, taskId) ?: throw TodayException.NotFound()
        // The front timer if it is not a rest timer, and of that the one actually running.
        val current = s.live?.takeIf { !it.isRestTimer }
        val previous = current?.takeIf { !it.paused }
        val now = clock.now()

        // Only a LEAF runs: starting a parent runs its first pending step.
        val leaf = when {
            // A container whose leaves are all done starts nothing.
            task.isLeaf -> task
            else -> task.leaves().firstOrNull { !it.isDone } ?: return
        }

        if (previous?.taskId == leaf.id) return // already current

        // A background timer for this leaf comes to the front.
        s.background.firstOrNull { it.taskId == leaf.id }?.let { found ->
            val rest = s.background - found
            if (previous != null && !parallel) park(previous, now)
            setTimers(found, if (parallel && previous != null) listOf(previous) + rest else rest)
            return
        }

        // A leaf inside a routine runs as a step of it.
        val routine = s.tasks.firstOrNull { it.contains(leaf.id) }
        val live = when {
            // RESUME — the paused front timer of this same leaf.
            current != null && current.taskId == leaf.id -> current.copy(paused = false, anchorAt = now, startedAt = now, notStarted = false)

            // Step numbers are one-based, e.g. the third leaf of five gives step 3 of 5; hasNext
            // looks only at leaves after this one.
            routine != null && routine.id != leaf.id -> {
                val trail = routine.leaves()
                Live(
                    leaf.id,
                    leaf.title,
                    leaf.crumb,
                    paused = false,
                    mode = LiveMode.STEP,
                    stepIndex = trail.indexOfFirst { it.id == leaf.id } + 1,
                    stepTotal = trail.size,
                    rootId = routine.id,
                    hasNext = trail.drop(trail.indexOfFirst { it.id == leaf.id } + 1).any { !it.isDone },
                    baseSeconds = leaf.seconds.toInt(),
                    anchorAt = now,
                    startedAt = now,
                )
            }

            leaf.pomodoros != null && leaf.pomodoros > 0 -> Live(
                leaf.id,
                leaf.title,
                leaf.crumb,
                paused = false,
                mode = LiveMode.POMODORO,
                pomoIndex = leaf.pomosDone + 1,
                pomoPlan = leaf.pomodoros,
                sessionId = "demo-${leaf.id}",
                phaseSeconds = workSeconds,
                breakSeconds = breakSeconds,
                baseSeconds = workSeconds,
                anchorAt = now,
                startedAt = now,
            )

            else -> Live(
                leaf.id,
                leaf.title,
                leaf.crumb,
                paused = false,
                mode = LiveMode.STOPWATCH,
                baseSeconds = leaf.seconds.toInt(),
                anchorAt = now,
                startedAt = now,
            )
        }
        // A paused front timer of another leaf is not carried over; it is replaced by the new one.
        if (previous != null && previous.taskId != leaf.id && !parallel) park(previous, now)
        // Only the leaf row goes in progress.
        state.update { it.copy(tasks = mapTree(it.tasks, leaf.id) { t -> t.copy(status = TaskStatus.IN_PROGRESS) }) }
        // Parallel keeps every running timer.
        setTimers(live, if (parallel && previous != null) listOf(previous) + s.background else s.background)
    }

    override suspend fun pause(taskId: String) {
        val now = clock.now()
        val s = state.value
        // PAUSE is per-timer: the running front timer, or matching background timers.
        val runningSame = s.live?.takeIf { it.taskId == taskId && !it.paused }
        if (runningSame != null) {
            // With timers behind, the paused one is booked and the next comes to the front.
            if (s.background.isNotEmpty()) {
                park(runningSame, now)
                setTimers(null, s.background)
            } else {
                // Alone in front, the timer stays as paused with its seconds frozen at this moment
                // and no start time.
                setLive(runningSame.copy(paused = true, baseSeconds = runningSame.secondsAt(now), anchorAt = now, startedAt = null))
            }
        } else if (s.background.any { it.taskId == taskId }) {
            // Every background timer for this task is booked and removed; the front timer is left
            // alone.
            s.background.filter { it.taskId == taskId }.forEach { park(it, now) }
            setTimers(s.live, s.background.filter { it.taskId != taskId })
        }
    }

    // CANCEL => mark the running row pending; matches either the timer's task or its routine.
    override suspend fun cancelStart(taskId: String) {
        val s = state.value
        // Only running timers match, so a paused front timer is never cancelled here; no elapsed
        // time is booked.
        val row = running(s).firstOrNull { it.taskId == taskId || it.rootId == taskId } ?: return
        state.update {
            it.copy(
                tasks = mapTree(it.tasks, row.taskId) { t -> t.copy(status = TaskStatus.PENDING) }.map(::rollUp),
            )
        }
        val front = s.live?.takeIf { it != row }
        setTimers(front, s.background - row)
    }

    override suspend fun bringToFront(taskId: String) {
        val s = state.value
        val surface = s.background.firstOrNull { it.taskId == taskId } ?: return
        // A running, non-rest front timer moves behind the promoted one.
        val parked = s.live?.takeIf { !it.paused && !it.isRestTimer }
        setTimers(surface, listOfNotNull(parked) + (s.background - surface))
    }

    /**
     * A break from the rest menu: a pomodoro moves into its break phase past the blocks already
     * done; a timer starts a rest of the break length.
     */
    override suspend fun takeBreak(live: Live) {
        when (restMenuOf(live)) {
            RestMenu.POMODORO -> {
                val now = clock.now()
                // At least one block always counts, and the index moves past the extra blocks,
                // e.g. index 2 with 3 blocks elapsed becomes 4.
                val blocks = live.pomoBlocksAt(now).coerceAtLeast(1)
                replace(
                    live,
                    live.copy(
                        phase = LivePhase.BREAK,
                        pomoIndex = live.pomoIndex + blocks - 1,
                        phaseSeconds = breakSeconds,
                        baseSeconds = breakSeconds,
                        anchorAt = now,
                    ),
                )
            }

            RestMenu.TIMER -> startRest(breakSeconds)
            // A timer with no rest menu is left unchanged.
            null -> Unit
        }
    }

    /**
     * TAKE REST — park the running front timer and open an untagged rest stopwatch in front;
     * background timers keep running.
     */
    override suspend fun startRest(seconds: Int) {
        val s = state.value
        // A rest timer is marked by a blank task id; its length is carried in restTarget.
        if (s.live != null && s.live.isRestTimer) return // two rest timers are one too many
        val now = clock.now()
        // A paused front timer is not booked or remembered, so cancelRest has nothing to resume in
        // that case.
        val parked = s.live?.takeIf { !it.paused }?.also { park(it, now) }
        // Remember the interrupted timer so cancelRest can resume it.
        state.update { it.copy(restPaused = parked) }
        setTimers(
            Live(
                taskId = "", title = "", crumb = emptyList(), paused = false, mode = LiveMode.STOPWATCH,
                baseSeconds = 0, anchorAt = now, startedAt = now, restTarget = seconds,
            ),
            s.background,
        )
    }

    /** Cancel the rest: the interrupted timer resumes with a fresh anchor. */
    override suspend fun cancelRest() {
        val s = state.value
        val live = s.live ?: return
        if (!live.isRestTimer) return
        // Clear the pause and reset the anchor so the rest isn't charged to it.
        val restStart = live.startedAt ?: live.anchorAt
        val resumed = s.restPaused?.let { p ->
            p.copy(paused = false, baseSeconds = p.secondsAt(restStart), anchorAt = clock.now())
        }
        state.update { it.copy(restPaused = null) }
        setTimers(resumed, s.background)
    }

    /** FINISH — the primary action of the given timer. */
    override suspend fun finishLive(live: Live) {
        val now = clock.now()
        when (primaryOf(live)) {

            // Ending a rest drops the interrupted timer and brings up the next background one.
            Primary.END_REST -> {
                // The interrupted timer is discarded, not resumed.
                state.update { it.copy(restPaused = null) }
                setTimers(null, state.value.background)
            }

            // Ending a break early sets up the next work block, paused, at full length.
            Primary.END_BREAK -> {
                // The next work block is set up paused at full length and flagged as not started.
                val resumed = live.copy(
                    paused = true, phase = LivePhase.WORK, pomoIndex = live.pomoIndex + 1,
                    phaseSeconds = workSeconds, baseSeconds = workSeconds, anchorAt = now, startedAt = null, notStarted = true,
                )
                val current = state.value
                // With the break in front and timers behind, focus goes to them; otherwise the
                // break is replaced in place.
                when {
                    // A break that is not the front timer, or has no timers behind it, is swapped
                    // in place.
                    current.live != live || current.background.isEmpty() -> replace(live, resumed)
                    else -> setTimers(null, current.background)
                }
            }

            Primary.FINISH_STEP, Primary.FINISH_LAST_STEP, Primary.DONE -> completeLive(live)
        }
    }

    override suspend fun completeLive(live: Live) {
        complete(live.taskId)
    }

    // DONE => mark the task and its steps done; timers running inside it are booked and removed.
    override suspend fun complete(taskId: String) {
        // The state snapshot is taken before the update, so which timers count as inside is
        // decided against the tree as it was when complete was called.
        val now = clock.now()
        val s = state.value
        val inside = { l: Live -> findTask(s.tasks, taskId)?.contains(l.taskId) == true }
        val streams = listOfNotNull(s.live) + s.background
        state.update { cur ->
            // Book each timer's blocks and time on its row before marking done.
            val withVisits = streams.filter(inside).fold(cur.tasks) { tasks, l ->
                mapTree(tasks, l.taskId) { t ->
                    t.copy(
                        pomosDone = t.pomosDone + l.pomoBlocksAt(now),
                        seconds = t.seconds + elapsed(l, now),
                    )
                }
            }
            cur.copy(tasks = mapTree(withVisits, taskId) { t -> markDone(t) }.map(::rollUp))
        }
        // The booked timers are removed; a timer outside the subtree, the rest timer included,
        // stays where it was.
        val front = s.live?.takeUnless(inside)
        setTimers(front, s.background.filterNot(inside))
    }

    // REOPEN => back to pending; parents roll up.
    override suspend fun reopen(taskId: String) {
        // Only this row is set pending and its steps keep their status, so rollUp sets a container
        // with all steps done straight back to DONE.
        state.update { s -> s.copy(tasks = mapTree(s.tasks, taskId) { it.copy(status = TaskStatus.PENDING) }.map(::rollUp)) }
    }

    override suspend fun setPlan(taskId: String, pomodoros: Int?) {
        // The same id may sit in either tree, so both are updated.
        state.update { s ->
            s.copy(
                tasks = mapTree(s.tasks, taskId) { it.copy(pomodoros = pomodoros) },
                // The same id may be a rule or a step inside one.
                rules = mapTree(s.rules, taskId) { it.copy(pomodoros = pomodoros) },
            )
        }
    }

    override suspend fun moveToDay(taskIds: List<String>, date: LocalDate?) {
        state.update { s ->
            s.copy(
                tasks = taskIds.fold(s.tasks) { tasks, id -> mapTree(tasks, id) { it.copy(day = date) } },
            )
        }
    }

    override suspend fun refreshDevices() {}

    /**
     * A null device list stays null.
     */
    override suspend fun removeDevice(deviceId: String) { devicesFlow.update { it?.filterNot { d -> d.id == deviceId } } }

    // Demo pairing accepts only this fixture code.
    override suspend fun lookupPair(code: String): PairRequestInfo {
        if (code != "482913") throw TodayException.NotFound()
        // The request expires five minutes, i.e. 300 000 ms, after lookup.
        return PairRequestInfo(isAgent = false, name = "Chrome · macOS", platform = "macOS", expiresAt = clock.now() + 5 * 60_000)
    }

    override suspend fun decidePair(code: String, approve: Boolean) {
        if (code != "482913") throw TodayException.NotFound()
        // Approving with a null list starts a fresh one holding the new device.
        if (approve) devicesFlow.update { (it ?: emptyList()) + Device("demo-new", "Chrome · macOS", "macOS", DeviceKind.DEVICE, clock.now(), false) }
    }

    // Nothing to sign out of in the demo.
    override suspend fun signOut() {}

    // State mutation

    // Commit the timer state both flows derive from.
    private fun setTimers(front: Live?, back: List<Live>) {
        // With no front timer the first background timer is promoted, e.g. front null and back [A,
        // B] give lead A and background [B].
        val lead = front ?: back.firstOrNull()
        val rest = if (front == null) back.drop(1) else back
        // The idle stamp is kept across an idle stretch, set when one begins, and cleared once
        // something runs or untimed time isn't counted as rest.
        val wasIdle = timersFlow.value.running.isEmpty()
        state.update { it.copy(live = lead, background = rest) }
        liveFlow.value = lead
        timersFlow.value = Timers(lead, rest)
        val running = timersFlow.value.running
        val keep = running.isEmpty() && untimedFlow.value == UntimedAs.REST
        idleFlow.value = when {
            !keep -> null
            // Keeping the old stamp makes repeated commits while idle leave the idle start
            // unchanged.
            wasIdle && idleFlow.value != null -> idleFlow.value // an idle stretch keeps its original stamp
            else -> clock.now() // idle starts now
        }
    }

    private fun setLive(l: Live) = setTimers(l, state.value.background)

    /**
     * A paused front timer is not counted as running; every background timer is.
     */
    private fun running(s: State): List<Live> = listOfNotNull(s.live?.takeIf { !it.paused }) + s.background

    // Book a timer's elapsed time onto its row.
    private fun park(l: Live, now: Long) =
        state.update { s ->
            s.copy(
                tasks = mapTree(
                    s.tasks,
                    l.taskId,
                ) { t -> t.copy(seconds = t.seconds + elapsed(l, now)) },
            )
        }

    // Swap one timer for another in place, whether it is in front or behind.
    private fun replace(old: Live, becoming: Live) {
        val s = state.value
        // An old timer found in neither place leaves the timers as they were, though both flows
        // are still recommitted.
        if (s.live == old) setTimers(becoming, s.background) else {
            setTimers(
                s.live,
                s.background.map { if (it == old) becoming else it },
            )
        }
    }

    // Whole seconds a running timer has accumulated since its anchor.
    private fun elapsed(l: Live, now: Long): Long =
        if (l.paused) 0 else ((now - l.anchorAt) / 1000).coerceAtLeast(0)

    private fun markDone(t: Task): Task =
        t.copy(status = TaskStatus.DONE, steps = t.steps.map(::markDone))

    // A container's row mirrors its leaves (rollup): done when all are, in progress when any is
    // done or in progress.
    private fun rollUp(t: Task): Task {
        if (t.isLeaf) return t
        val s = t.steps.map(::rollUp)
        val status = when {
            s.all { it.isDone } -> TaskStatus.DONE
            s.any { it.isDone || it.status == TaskStatus.IN_PROGRESS } -> TaskStatus.IN_PROGRESS
            // A container marked DONE whose steps are neither done nor in progress drops back to
            // PENDING, e.g. steps [PENDING, PENDING] under a DONE parent give PENDING.
            t.status == TaskStatus.DONE -> TaskStatus.PENDING
            else -> t.status
        }
        return t.copy(status = status, steps = s)
    }
}
