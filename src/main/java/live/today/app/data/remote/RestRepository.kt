/*
 * Implements the app's repository over HTTP against a server, keeping the screens' data current by
 * polling. Reads are long-running flows: watch and stat loop over fetch functions that GET an
 * endpoint, decode a DTO and map it to app types. They keep the newest result in the in-memory
 * maps cache, stats and trees, so a screen that opens later starts from the last value. Writes
 * POST through write, which sets status, folds any live state in the reply into liveFlow and
 * timersFlow, and bumps version so task(id) collectors re-read. refresh runs once at construction,
 * and close cancels the background scope.
 */
package live.today.app.data.remote

import java.time.Instant
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import live.today.app.core.Clock
import live.today.app.core.mondayOf
import live.today.app.core.spanDates
import live.today.app.data.Change
import live.today.app.data.DayState
import live.today.app.data.Device
import live.today.app.data.FarmDay
import live.today.app.data.FocusSettings
import live.today.app.data.ItemsState
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.PairRequestInfo
import live.today.app.data.Primary
import live.today.app.data.RepeatsState
import live.today.app.data.RepoStatus
import live.today.app.data.RestMenu
import live.today.app.data.ReviewText
import live.today.app.data.Span
import live.today.app.data.SpanState
import live.today.app.data.Stat
import live.today.app.data.Task
import live.today.app.data.TaskEdit
import live.today.app.data.TimeLog
import live.today.app.data.Timers
import live.today.app.data.TodayException
import live.today.app.data.TodayRepository
import live.today.app.data.WeekReview
import live.today.app.data.primaryOf
import live.today.app.data.restMenuOf

/**
 * The repository that talks to the server behind a bearer token. Everything a screen asks for
 * comes back as a [Flow], and every write returns once the server has it; the server's fresh live
 * state from the reply is folded in straight away. [scope] is cancelled by [close], the sign-out
 * path.
 */
class RestRepository(
    server: String,
    token: String,
    private val clock: Clock = Clock.system,
    private val workSeconds: Int = 1500,
) : TodayRepository {
    /**
     * Every request in this class goes through this one client, built from the server address and
     * bearer token.
     */
    private val http = TodayHttp(server, token)
    /**
     * SupervisorJob keeps one failed background fetch from cancelling its siblings, and IO suits
     * the blocking network calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A change counter: refresh and every successful write add one, and task(id) collects it to
     * know when to look again.
     */
    private val version = MutableStateFlow(0)
    /**
     * Stays null until the first /api/now reply has been folded in by takeNow.
     */
    private val liveFlow = MutableStateFlow<Live?>(null)
    /**
     * Only takeNow assigns this, always rebuilding it from liveFlow's merged value so the two
     * never disagree.
     */
    private val timersFlow = MutableStateFlow(Timers())
    /**
     * Starts ONLINE before any request has run; only guarded, write and their callers move it.
     */
    private val statusFlow = MutableStateFlow(RepoStatus.ONLINE)
    /**
     * Null means the list was never loaded, which differs from an empty list; refreshDevices fills
     * it.
     */
    private val devicesFlow = MutableStateFlow<List<Device>?>(null)
    /**
     * Seeded from workSeconds, default 1500, which is 25 minutes; nothing in this class assigns it
     * afterwards, so work() returns that value.
     */
    private val focusFlow = MutableStateFlow(FocusSettings(workSeconds))

    // --- live state -----------------------------------------------------------------

    private val _idle = MutableStateFlow<Long?>(null)
    /**
     * takeNow sets this on every /api/now or write reply that carries live state, from the reply's
     * idleSince.
     */
    override val idleSince: StateFlow<Long?> = _idle.asStateFlow()

    // --- the shared one-shot cache ------------------------------------------------

    /** Values fetched ahead of time, keyed like the flows that read them. Kept in memory only. */
    private val cache = ConcurrentHashMap<String, Any>()

    /** Values for [stat], each with the time it was fetched. */
    private val stats = ConcurrentHashMap<String, Pair<Any, Long>>()

    /** Each list as the last read found it, keyed by horizon and anchor. */
    private val trees = ConcurrentHashMap<String, List<Task>>()

    /**
     * Read-only views of the private flows, so only this class can change them.
     */
    override val live: StateFlow<Live?> = liveFlow.asStateFlow()
    override val timers: StateFlow<Timers> = timersFlow.asStateFlow()
    override val status: StateFlow<RepoStatus> = statusFlow.asStateFlow()
    override val devices: StateFlow<List<Device>?> = devicesFlow.asStateFlow()
    override val focus: StateFlow<FocusSettings> = focusFlow.asStateFlow()

    /** Keys being fetched ahead right now, so two callers never fetch one thing twice. */
    private val inflight: MutableSet<String> = ConcurrentHashMap.newKeySet()

    init {
        // The constructor does not wait; live state, the week list and the prefetches start
        // loading in the background straight away.
        scope.launch { refresh() }
    }

    /** Seconds one Pomodoro focuses for, from the current focus settings. */
    private fun work(): Int = focusFlow.value.workSeconds

    /**
     * Sends the cached value or blank at once, then fetches, stores and sends every everyMs (20
     * seconds by default). The loop runs in the collector's coroutine and ends only when that
     * collector is cancelled. A TodayException keeps the last value, and the next attempt comes
     * after the same delay. Any other exception ends the flow.
     */
    private fun <T : Any> watch(key: String, blank: T, everyMs: Long = 20_000L, fetch: suspend () -> T): Flow<T> = channelFlow {
        // T is erased, so this cast cannot catch a wrong type; each key must only ever hold one
        // type, as "items" and "repeats" do for both watch and ahead.
        @Suppress("UNCHECKED_CAST")
        send(cache[key] as? T ?: blank)
        while (true) {
            try {
                val fresh = fetch()
                // Stored before sending, so a flow built later for the same key starts from this
                // value instead of blank.
                cache[key] = fresh
                send(fresh)
            } catch (ignored: TodayException) {
                // the last value sent stays on screen
            }
            delay(everyMs)
        }
    }

    /** The same as [watch], for a value wrapped in a [Stat]; without [everyMs] it is read once. */
    private fun <T : Any> stat(key: String, everyMs: Long?, fetch: suspend () -> T): Flow<Stat<T>> = channelFlow {
        // Unlike watch, nothing is sent when no value was stored before, so a Stat flow stays
        // silent until the first fetch succeeds.
        @Suppress("UNCHECKED_CAST")
        (stats[key]?.first as? T)?.let { send(Stat(it)) }
        while (true) {
            try {
                val fresh = fetch()
                stats[key] = fresh to clock.now()
                send(Stat(fresh))
            } catch (ignored: TodayException) {
                // offline: whatever was shown stands
            }
            // A null interval means one attempt and then the flow completes; past farm days and
            // reviews are read only once.
            if (everyMs == null) break
            delay(everyMs)
        }
    }

    /** Fetches [key] into [cache] in the background unless it is already there or on its way. */
    private fun ahead(key: String, fetch: suspend () -> Any) {
        // An entry already in cache is never re-fetched here, since keeping it fresh is watch's
        // job. inflight.add returns false when another caller already reserved the key, so only
        // one fetch is launched.
        if (!cache.containsKey(key) && inflight.add(key)) {
            // The finally frees the key even after a failure or cancellation, so a later call can
            // try again.
            scope.launch { try { cache[key] = fetch() } catch (ignored: TodayException) {} finally { inflight.remove(key) } }
        }
    }

    /** The same as [ahead], for [stats]. */
    private fun aheadStat(key: String, fetch: suspend () -> Any) {
        // Shares inflight with ahead; the keys stay apart because stats keys start with "review:"
        // or "farm:".
        if (!stats.containsKey(key) && inflight.add(key)) {
            scope.launch { try { stats[key] = fetch() to clock.now() } catch (ignored: TodayException) {} finally { inflight.remove(key) } }
        }
    }

    /**
     * The key comes from the span's first date, so any two anchors whose weeks start on the same
     * date share one cache entry.
     */
    private fun weekKey(anchor: LocalDate): String = "week:${spanDates(Span.WEEK, anchor).first()}"

    private fun monthKey(anchor: LocalDate): String = "month:${spanDates(Span.MONTH, anchor).first()}"

    // --- reads: everything a screen needs, as data that stays current --------------

    override fun day(date: LocalDate): Flow<DayState> =
        watch("day:$date", DayState(date, emptyList(), loaded = true)) {
            // A day view is a slice of the week list around the date; the blank is an empty,
            // not-loading state.
            fetchDay(date)
        }

    private suspend fun fetchDay(date: LocalDate): DayState = coroutineScope {
        // Every day poll re-reads the week window, which also refreshes trees under "week:<date>".
        val tree = list(horizon = "week", anchor = date)
        // Only rows scheduled exactly on this date are kept; unscheduled rows drop out.
        DayState(date, tree.filter { it.day == date }, loaded = true)
    }

    /**
     * Any span other than WEEK uses the month key and the month horizon.
     */
    override fun span(span: Span, anchor: LocalDate): Flow<SpanState> =
        watch(
            if (span == Span.WEEK) weekKey(anchor) else monthKey(anchor),
            SpanState(spanDates(span, anchor), emptyList(), false),
        ) { fetchSpan(span, anchor) }

    private suspend fun fetchSpan(span: Span, anchor: LocalDate): SpanState {
        val dates = spanDates(span, anchor)
        // A set gives constant-time membership for the filter below.
        val dateset = dates.toSet()
        // The server returns the whole window; the filter keeps only rows whose day is one of the
        // shown dates.
        val tree = list(horizon = if (span == Span.WEEK) "week" else "month", anchor = anchor)
        return SpanState(dates, tree.filter { it.day in dateset })
    }

    override fun items(): Flow<ItemsState> =
        watch("items", ItemsState(emptyList(), false)) { fetchItems() }

    /**
     * Stored in trees under "all:", the same list task(id) falls back to.
     */
    private suspend fun fetchItems() = ItemsState(list(horizon = "all", anchor = null))

    override fun repeats(): Flow<RepeatsState> =
        watch("repeats", RepeatsState(emptyList(), false)) { fetchRepeats() }

    private suspend fun fetchRepeats(): RepeatsState {
        val text = http.get("/api/recurring")
        val dto = try {
            // kotlinx.serialization's decoding errors are IllegalArgumentExceptions; rethrowing
            // them as BadReply lets the TodayException handlers in watch, stat and guarded treat a
            // malformed reply like any failed fetch.
            todayJson.decodeFromString(RepeatsDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        // Rules are built with the current focus length, like tasks in list.
        return RepeatsState(dto.items.map { it.toRule(work()) })
    }

    /**
     * The flow never completes on its own; it waits on version and runs once for its current value
     * and again after each bump.
     */
    override fun task(id: String): Flow<Task> = channelFlow {
        // Re-read after every change; an unknown id is looked up in the full list once per change.
        version.collect {
            // The rows from the last reads are tried first. A miss costs one full "all" fetch,
            // which also refreshes trees, and then a second lookup. A failed fetch counts as not
            // found.
            val task = known(id) ?: try {
                list(horizon = "all", anchor = null)
                known(id)
            } catch (ignored: TodayException) {
                null
            }
            // An id that is still missing sends nothing; the flow stays quiet until a later change
            // turns it up.
            if (task != null) send(task)
        }
    }

    /** Finds a task by walking the rows the server last returned. */
    private fun known(id: String): Task? =
        trees.values.firstNotNullOfOrNull { it.firstNotNullOfOrNull { node -> node.find(id) } }

    override fun farm(date: LocalDate): Flow<Stat<FarmDay>> {
        // Whether to poll is decided once, when the flow is built: today's farm repeats every 30
        // seconds, and any other date is read once.
        val today = clock.today()
        return stat("farm:$date", if (date == today) 30_000L else null) { fetchFarm(date) }
    }

    /**
     * With no week the key is just "review:", the same key refresh prefetches, so the current
     * week's review is ready on first open.
     */
    override fun review(week: LocalDate?): Flow<Stat<WeekReview>> =
        stat("review:${week?.let { mondayOf(it) } ?: ""}", null) { fetchReview(week) }

    private suspend fun fetchFarm(date: LocalDate): FarmDay {
        val text = http.get("/api/farm?date=$date")
        val dto = try {
            todayJson.decodeFromString(FarmDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        return dto.toFarm()
    }

    private suspend fun fetchReview(week: LocalDate? = null): WeekReview = coroutineScope {
        // Without a week no weekStart is sent; with one, the Monday of that week is sent.
        val query = week?.let { "?weekStart=${mondayOf(it)}" }.orEmpty()
        val text = http.get("/api/review/weekly$query")
        val dto = try {
            todayJson.decodeFromString(ReviewDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        dto.toReview()
    }

    /** Fetches a horizon window and stores the rows in [trees]. */
    private suspend fun list(horizon: String, anchor: LocalDate?): List<Task> {
        // Keys look like "week:" with no anchor or "week:<date>" with one. These live in trees,
        // apart from the cache keys built by weekKey.
        val key = "$horizon:${anchor ?: ""}"
        val path = "/api/list?horizon=$horizon" + (anchor?.let { "&anchor=$it" } ?: "")
        val text = http.get(path)
        val dto = try {
            todayJson.decodeFromString(ListDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        val tasks = dto.items.map { it.toTask(work()) }
        // Stored before returning, so known() sees these rows even when the caller only wanted the
        // fetch done.
        trees[key] = tasks
        return tasks
    }

    /** Fetches /api/now and folds it into the live state. */
    private suspend fun pollNow() {
        val text = http.get("/api/now")
        val dto = try {
            todayJson.decodeFromString(NowDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        takeNow(dto)
    }

    private fun takeNow(now: NowDto) {
        // One timestamp serves both the conversion and the merge, so they agree on the moment.
        val at = clock.now()
        // The new live value merges the previous one with the converted reply, not the reply
        // alone.
        liveFlow.value = keepLive(liveFlow.value, now.toLive(at), at)
        timersFlow.value = Timers(liveFlow.value)
        _idle.value = parseInstant(now.idleSince)
    }

    /** Runs [block] and sets [status] from how it ended; failures go no further. */
    private suspend fun guarded(block: suspend () -> Unit) {
        // Nothing escapes this except non-TodayException failures, so refresh and refreshDevices
        // report problems only through status.
        try {
            block()
            statusFlow.value = RepoStatus.ONLINE
        } catch (ignored: TodayException.Unauthorized) {
            statusFlow.value = RepoStatus.SIGNED_OUT
        } catch (ignored: TodayException) {
            // Once signed out, a later network failure does not turn it into OFFLINE; only a
            // success sets ONLINE again.
            if (statusFlow.value != RepoStatus.SIGNED_OUT) statusFlow.value = RepoStatus.OFFLINE
        }
    }

    override suspend fun refresh() {
        // Each step is guarded on its own, so a failed /api/now still lets the week list load.
        guarded { pollNow() }
        // The result is dropped; the call fills trees under "week:" for known().
        guarded { list(horizon = "week", anchor = null) }

        // The rest is fetched in the background, keyed so a screen that opens later finds it ready.
        ahead("items") { fetchItems() }
        ahead("repeats") { fetchRepeats() }
        aheadStat("review:") { fetchReview() }
        aheadStat("farm:${clock.today()}") { fetchFarm(clock.today()) }
        // The bump makes task(id) collectors look again after the refresh.
        version.update { it + 1 }
    }

    // --- writes: each one is a server call, then the batch re-read through the channel ----

    /**
     * Runs one write and reacts to what comes back. A reply that carries a fresh [NowDto] is folded
     * in; a reply that doesn't parse that way is ignored, since the change already happened.
     */
    private suspend fun write(path: String, body: JsonObject): String {
        val text = try {
            // Status turns ONLINE only once the POST has returned.
            http.post(path, body).also { statusFlow.value = RepoStatus.ONLINE }
        } catch (e: TodayException.Unauthorized) {
            statusFlow.value = RepoStatus.SIGNED_OUT
            throw e
        } catch (e: TodayException.Network) {
            statusFlow.value = RepoStatus.OFFLINE
            throw e
        }
        // Any reply that fails to decode, or whose now is null, is skipped without error.
        runCatching { todayJson.decodeFromString(WithNowDto.serializer(), text).now }.getOrNull()
            ?.let(::takeNow)
        // The version moves even when the reply carried no live state, because the write itself
        // changed the data.
        version.update { it + 1 }
        return text
    }

    override suspend fun addTask(title: String, date: LocalDate?, parentId: String?): String {
        // Without a parent the title goes to capture as free text, with an optional date. With a
        // parent it becomes a step, and date is not sent.
        val text = if (parentId == null) {
            write("/api/capture", buildJsonObject {
                put("text", title)
                if (date != null) put("scheduledDate", date.toString())
            })
        } else {
            write("/api/tasks/steps/add", buildJsonObject {
                put("parentId", parentId)
                put("title", title)
            })
        }
        // Both endpoints must reply with an id; anything else is a BadReply, even though the write
        // already succeeded.
        val dto = try {
            todayJson.decodeFromString(IdDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        return dto.id
    }

    override suspend fun addRepeat(title: String, date: LocalDate): String {
        // Captures the task first, then marks it as repeating on every day of the week.
        val id = addTask(title, date)
        val text = write("/api/tasks/repeat", buildJsonObject {
            put("id", id)
            // The seven indices 0 through 6 stand for every day of the week.
            put("recurrence", recurrenceJson((0..6).toList()))
        })
        val dto = try {
            todayJson.decodeFromString(TemplateDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        // A reply without templateId counts as bad even though it decoded.
        return dto.templateId ?: throw TodayException.BadReply()
    }

    override suspend fun start(taskId: String, parallel: Boolean) {
        write("/api/tasks/start", buildJsonObject {
            put("id", taskId)
            // parallel is sent only when true; otherwise the key is left out.
            if (parallel) put("parallel", true)
        })
    }

    override suspend fun pause(taskId: String) { write("/api/tasks/pause", buildJsonObject { put("id", taskId) }) }
    override suspend fun cancelStart(taskId: String) { write("/api/tasks/cancel", buildJsonObject { put("id", taskId) }) }
    override suspend fun bringToFront(taskId: String) { write("/api/tasks/front", buildJsonObject { put("id", taskId) }) }

    override suspend fun finishLive(live: Live) {
        val sessionId = live.sessionId
        val body = buildJsonObject {
            put("sessionId", sessionId)
            putJsonObject("from") { put("phaseIndex", live.pomoIndex) }
        }
        // END_BREAK with no session id sends nothing.
        when (primaryOf(live)) {
            Primary.END_BREAK -> if (sessionId != null) {
                write("/api/focus/end-break", body)
            }
            Primary.END_REST -> write("/api/rest/end", buildJsonObject { })
            // All three finishing actions go through completeLive, which picks between advancing a
            // step and completing the task.
            Primary.FINISH_STEP, Primary.FINISH_LAST_STEP, Primary.DONE -> completeLive(live)
        }
    }

    override suspend fun takeBreak(live: Live) {
        val sessionId = live.sessionId
        // A null menu means there is no break to take, so nothing is sent.
        when (restMenuOf(live)) {
            RestMenu.POMODORO -> if (sessionId != null) {
                write("/api/focus/rest", buildJsonObject {
                    put("sessionId", sessionId)
                    putJsonObject("from") { put("phaseIndex", live.pomoIndex) }
                })
            }
            // This sends an empty body, while startRest sends the chosen seconds.
            RestMenu.TIMER -> write("/api/rest/start", buildJsonObject { })
            null -> Unit // no break menu to act from
        }
    }

    override suspend fun startRest(seconds: Int) { write("/api/rest/start", buildJsonObject { put("seconds", seconds) }) }
    override suspend fun cancelRest() { write("/api/rest/cancel", buildJsonObject { }) }

    override suspend fun completeLive(live: Live) {
        // A step session with a root advances to the next step, sending root and current leaf;
        // anything else completes the task itself.
        if (live.mode == LiveMode.STEP && live.rootId != null) {
            write("/api/steps/next", buildJsonObject {
                put("parentId", live.rootId)
                put("leafId", live.taskId)
            })
        } else {
            write("/api/complete", buildJsonObject { put("id", live.taskId) })
        }
    }

    override suspend fun complete(taskId: String) { write("/api/complete", buildJsonObject { put("id", taskId) }) }
    /**
     * Reopening is an update that sets the status to "pending".
     */
    override suspend fun reopen(taskId: String) { write("/api/tasks/update", buildJsonObject { put("id", taskId); put("status", "pending") }) }

    override suspend fun setPlan(taskId: String, pomodoros: Int?) {
        write("/api/tasks/update", buildJsonObject {
            put("id", taskId)
            // The key is always sent; null goes as an explicit JSON null instead of being left
            // out.
            if (pomodoros == null) put("pomodoros", JsonNull) else put("pomodoros", pomodoros)
        })
    }

    /**
     * Plain nullable fields are sent only when non-null. Change fields are sent only for
     * Change.To, so one edit can clear some fields and leave others untouched.
     */
    override suspend fun update(taskId: String, edit: TaskEdit) {
        write("/api/tasks/update", buildJsonObject {
            put("id", taskId)
            edit.title?.let { put("title", it) }
            edit.status?.let { put("status", it.statusName()) }
            // A Change.To sets the field (a null value clears it); any other Change leaves it alone.
            val day = edit.day
            if (day is Change.To) putOrNull("scheduledDate", day.value?.toString())
            val time = edit.time
            if (time is Change.To) putOrNull("scheduledTime", time.value)
            val duration = edit.scheduledDurationMinutes
            if (duration is Change.To) {
                val minutes = duration.value
                if (minutes == null) put("scheduledDurationMinutes", JsonNull) else put("scheduledDurationMinutes", minutes)
            }
            edit.remind?.let { put("remind", it) }
            edit.remindBefore?.let { put("remindBefore", it) }
            val remindAt = edit.remindAt
            // Epoch milliseconds are sent as an ISO-8601 instant string via Instant.toString.
            if (remindAt is Change.To) putOrNull("remindAt", remindAt.value?.let { Instant.ofEpochMilli(it).toString() })
            edit.note?.let { put("note", textToHtml(it)) }
            val category = edit.category
            if (category is Change.To) putOrNull("category", category.value)
            val pomodoros = edit.pomodoros
            if (pomodoros is Change.To) {
                val count = pomodoros.value
                if (count == null) put("pomodoros", JsonNull) else put("pomodoros", count)
            }
            edit.rest?.let { put("rest", it) }
            val remindOffsetMin = edit.remindOffsetMin
            if (remindOffsetMin is Change.To) {
                val offset = remindOffsetMin.value
                if (offset == null) put("remindOffsetMin", JsonNull) else put("remindOffsetMin", offset)
            }
        })
    }

    /**
     * start and end are sent as given, taskId only when present, label only when not blank, and
     * rest only when true.
     */
    override suspend fun logTime(entry: TimeLog) {
        write("/api/time/entries", buildJsonObject {
            put("date", entry.date.toString())
            put("start", entry.start)
            put("end", entry.end)
            entry.taskId?.let { put("taskId", it) }
            if (entry.label.isNotBlank()) put("label", entry.label)
            if (entry.rest) put("rest", true)
        })
    }

    override suspend fun setRepeat(taskId: String, days: List<Int>) {
        write(
            "/api/tasks/repeat",
            JsonObject(mapOf("id" to JsonPrimitive(taskId), "recurrence" to recurrenceJson(days))),
        )
    }

    override suspend fun delete(taskId: String) { write("/api/tasks/delete", buildJsonObject { put("id", taskId) }) }
    override suspend fun restore(taskId: String) { write("/api/tasks/restore", buildJsonObject { put("id", taskId) }) }
    override suspend fun stopRepeat(ruleId: String) { write("/api/recurring/delete", buildJsonObject { put("id", ruleId) }) }
    override suspend fun restoreRepeat(ruleId: String) { write("/api/recurring/restore", buildJsonObject { put("id", ruleId) }) }

    override suspend fun saveReview(text: ReviewText, week: LocalDate?) {
        write("/api/review/weekly", buildJsonObject {
            week?.let { put("weekStart", mondayOf(it).toString()) }
            // steps is always sent as an empty array.
            put("steps", JsonArray(emptyList()))
            put("note", textToHtml(joinReviewNote(text)))
            // Blank plan lines are dropped before joining, so "a", "" and "b" become "a\nb".
            put("plan", textToHtml(text.plan.filter(String::isNotBlank).joinToString("\n")))
        })
    }

    override suspend fun moveToDay(taskIds: List<String>, date: LocalDate?) {
        // One write per id, in order: an empty list sends nothing, and a failure part-way leaves
        // earlier ids moved and later ones not.
        for (id in taskIds) {
            write("/api/tasks/update", buildJsonObject {
                put("id", id)
                if (date == null) put("scheduledDate", JsonNull) else put("scheduledDate", date.toString())
            })
        }
    }

    // --- devices ---------------------------------------------------------------------

    override suspend fun refreshDevices() {
        // Failures only set status; the last device list stays as it was.
        guarded {
            val text = http.get("/api/devices")
            val dto = try {
                todayJson.decodeFromString(DevicesDto.serializer(), text)
            } catch (e: IllegalArgumentException) {
                throw TodayException.BadReply(e)
            }
            devicesFlow.value = dto.devices.map { it.toDevice() }
        }
    }

    override suspend fun removeDevice(deviceId: String) {
        // write throws on failure, so the list is pruned only after the server accepted the
        // revoke.
        write("/api/devices/revoke", buildJsonObject { put("id", deviceId) })
        // Drop the revoked device from the list straight away.
        devicesFlow.update { list -> list?.filterNot { it.id == deviceId } }
    }

    override suspend fun lookupPair(code: String): PairRequestInfo {
        // Goes straight to http rather than write, so status and version are untouched and
        // failures reach the caller.
        val text = http.post("/api/pair/lookup", buildJsonObject { put("code", code) })
        val dto = try {
            todayJson.decodeFromString(PairLookupDto.serializer(), text)
        } catch (e: IllegalArgumentException) {
            throw TodayException.BadReply(e)
        }
        // kind "agent" marks an agent request; the expiry is converted relative to the current
        // time.
        return PairRequestInfo(dto.kind == "agent", dto.name, dto.platform, expiryMillis(dto.expiresAt, clock.now()))
    }

    override suspend fun decidePair(code: String, approve: Boolean) {
        http.post("/api/pair/approve", buildJsonObject {
            put("code", code)
            put("approve", approve)
        })
        // Runs only if the POST succeeded, so the device list reflects the decision.
        refreshDevices()
    }

    // --- account ---------------------------------------------------------------------

    override suspend fun signOut() {
        try {
            // The finally closes the repository even when logout fails; the failure still reaches
            // the caller.
            http.post("/api/auth/logout", buildJsonObject { })
        } finally {
            close()
        }
    }

    override fun close() {
        // Cancelling stops the work launched on scope, such as the initial refresh and prefetches;
        // flows from watch and stat run in their collectors' coroutines and end with those.
        scope.cancel()
    }
}

/** Puts [value], or an explicit JSON null when it is null, so the server clears the field. */
private fun JsonObjectBuilder.putOrNull(key: String, value: String?) {
    if (value == null) put(key, JsonNull) else put(key, value)
}
