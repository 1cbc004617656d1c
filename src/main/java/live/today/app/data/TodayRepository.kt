/*
 * Declares the contract a data source fulfils for days, spans, repeats, reviews, tasks, the live
 * timer, pairing, contacts and devices. Reads are Flow or StateFlow members that callers collect,
 * and writes are suspend functions. Task edits funnel through update with a TaskEdit, which
 * setPlan and addScheduledTask reuse, so implementations only need update. Members with bodies are
 * optional: server-only calls fail with a Network error wrapping UnsupportedOperationException,
 * and state properties fall back to fixed values.
 */
package live.today.app.data

import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow

/**
 * The app's data behind one interface. Defaults that need a server throw
 * [TodayException.Network].
 */
interface TodayRepository {
    fun day(date: LocalDate): Flow<DayState>

    fun repeats(): Flow<RepeatsState>

    fun span(span: Span, anchor: LocalDate): Flow<SpanState>

    fun task(id: String): Flow<Task?>

    fun items(): Flow<ItemsState>

    fun review(week: LocalDate? = null): Flow<Stat<WeekReview>>

    suspend fun saveReview(text: ReviewText, week: LocalDate? = null)

    fun farm(date: LocalDate): Flow<Stat<FarmDay>>

    suspend fun refresh()

    suspend fun complete(taskId: String)
    suspend fun reopen(taskId: String)

    /** Sets the pomodoro plan through [update]. */
    suspend fun setPlan(taskId: String, pomodoros: Int?) {
        // Change.To is used even for null, so passing null clears the plan instead of leaving it
        // untouched.
        update(taskId, TaskEdit(pomodoros = Change.To(pomodoros)))
    }

    suspend fun moveToDay(taskIds: List<String>, date: LocalDate?)

    suspend fun addTask(title: String, date: LocalDate?, parentId: String? = null): String

    /**
     * Adds the task, then writes its time, plan and duration in a second
     * [update] when any of them is given.
     */
    suspend fun addScheduledTask(
        title: String,
        date: LocalDate,
        time: String? = null,
        pomodoros: Int? = null,
        scheduledDurationMinutes: Int? = null,
    ): String {
        // A null parentId always makes a scheduled task top-level.
        val id = addTask(title, date, null)
        // When all three are null no second write happens, so the task keeps whatever addTask gave
        // it.
        if (time != null || pomodoros != null || scheduledDurationMinutes != null) {
            // Each null argument becomes Change.Keep, so only given fields are written; time
            // "09:00" with the rest null writes just the time.
            update(
                id,
                TaskEdit(
                    time = if (time != null) Change.To(time) else Change.Keep,
                    pomodoros = if (pomodoros != null) Change.To(pomodoros) else Change.Keep,
                    scheduledDurationMinutes = if (scheduledDurationMinutes != null) Change.To(scheduledDurationMinutes) else Change.Keep,
                ),
            )
        }
        // If update throws, the exception propagates and no id is returned, although addTask has
        // already run.
        return id
    }
    suspend fun update(taskId: String, edit: TaskEdit)

    suspend fun start(taskId: String, parallel: Boolean = false)

    suspend fun pause(taskId: String)

    suspend fun bringToFront(taskId: String)

    suspend fun restore(taskId: String)

    suspend fun finishLive(live: Live)

    /**
     * Implementations without a rest timer inherit this, cancelRest and takeBreak, so callers get
     * the same Network error from all three.
     */
    suspend fun startRest(seconds: Int) {
        throw TodayException.Network(UnsupportedOperationException("no rest timer here"))
    }
    suspend fun cancelRest() {
        throw TodayException.Network(UnsupportedOperationException("no rest timer here"))
    }

    suspend fun takeBreak(live: Live) {
        throw TodayException.Network(UnsupportedOperationException("no rest timer here"))
    }

    suspend fun cancelStart(taskId: String)

    @Throws(TodayException.Network::class, TodayException.Unauthorized::class)
    suspend fun actPrompt(id: String, action: String, taskId: String? = null): PromptActed {
        throw TodayException.Network(UnsupportedOperationException("no prompts without a server"))
    }

    /**
     * Collectors of the default complete at once without receiving any notice.
     */
    val notices: Flow<SyncNotice> get() = emptyFlow()

    val status: StateFlow<RepoStatus>

    @Throws(TodayException.NotFound::class)
    suspend fun decidePair(code: String, approve: Boolean)

    @Throws(TodayException.BadReply::class, TodayException.NotFound::class)
    suspend fun lookupPair(code: String): PairRequestInfo

    /**
     * The default builds a new flow holding REST on every access, and nothing writes to it.
     */
    val untimedAs: StateFlow<UntimedAs>
        get() = MutableStateFlow(UntimedAs.REST)

    @Throws(TodayException::class)
    suspend fun setUntimedAs(value: UntimedAs) {
        throw TodayException.Network(UnsupportedOperationException("no server"))
    }
    /**
     * The defaults report no idle start and zero unsynced items.
     */
    val idleSince: StateFlow<Long?> get() = MutableStateFlow<Long?>(null)

    val unsynced: StateFlow<Int> get() = MutableStateFlow(0)

    @Throws(TodayException.Network::class, TodayException.Unauthorized::class)
    suspend fun requestContactCode(kind: ContactKind, address: String) {
        throw TodayException.Network(UnsupportedOperationException("no server"))
    }

    @Throws(TodayException.Network::class, TodayException.Unauthorized::class)
    suspend fun verifyContact(
        kind: ContactKind, address: String, code: String,
    ): ContactStatus { throw TodayException.Network(UnsupportedOperationException("no server")) }

    @Throws(TodayException.Network::class, TodayException.Unauthorized::class)
    suspend fun removeContact(kind: ContactKind): ContactStatus {
        throw TodayException.Network(UnsupportedOperationException("no server"))
    }

    @Throws(TodayException.Network::class, TodayException.Unauthorized::class)
    suspend fun contactStatus(): ContactStatus {
        throw TodayException.Network(UnsupportedOperationException("no server"))
    }

    val focus: StateFlow<FocusSettings>

    val devices: StateFlow<List<Device>?>

    suspend fun refreshDevices()

    suspend fun removeDevice(deviceId: String)

    suspend fun completeLive(live: Live)

    /**
     * Without an override, logging time always fails with a Network error.
     */
    suspend fun logTime(entry: TimeLog) {
        throw TodayException.Network(UnsupportedOperationException("nothing to log time to"))
    }

    suspend fun delete(taskId: String)

    suspend fun addRepeat(title: String, date: LocalDate): String

    suspend fun restoreRepeat(ruleId: String)

    suspend fun setRepeat(taskId: String, days: List<Int>)

    suspend fun stopRepeat(ruleId: String)

    suspend fun signOut()

    val timers: StateFlow<Timers>

    val live: StateFlow<Live?>

    /**
     * No-op by default; only implementations holding resources need to override it.
     */
    fun close() {}

    /**
     * Evaluated on each access, so it follows the device's current default zone.
     */
    val zone: ZoneId get() = ZoneId.systemDefault()
}
