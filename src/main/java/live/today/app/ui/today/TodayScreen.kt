package live.today.app.ui.today

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.delay
import live.today.app.R
import live.today.app.core.TimeGridLayout
import live.today.app.core.mondayOf
import live.today.app.core.weekDays
import live.today.app.data.Live
import live.today.app.data.SpanState
import live.today.app.data.Task
import live.today.app.data.TaskStatus
import live.today.app.data.Timers
import live.today.app.ui.BACKGROUND_ROWS
import live.today.app.ui.dayTitle
import live.today.app.ui.mmss
import live.today.app.ui.monthTitle
import live.today.app.ui.weekday
import live.today.app.ui.components.Icon
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.NoteBar
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.Segmented
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.closeSwipesOnTouchOrScroll
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.rememberSwipeGroup
import live.today.app.ui.theme.Today

// The Today page: a header with span navigation and the view switch, then the time grid,
// the day list, the week view or the month view.

/** True while today's rail shows the Idle strip: an idle time is set, nothing runs
 *  unpaused and there are no background timers. */
fun showsIdle(ui: TodayUi): Boolean = ui.idleSince != null && (ui.live?.paused != false) && ui.background.isEmpty()

/** In-progress leaf tasks under [rows] that aren't in [skip], each listed once. */
fun parkedOf(rows: List<Task>, skip: Set<String>): List<Task> {
    val out = mutableListOf<Task>()
    val seen = HashSet<String>()
    fun walk(t: Task) {
        if (!t.isLeaf) { t.steps.forEach { walk(it) }; return }
        // Status and skip are checked before seen.add, so only a matching leaf is recorded, and a
        // leaf reached through two rows is listed once. A parent row is never listed itself; only
        // its leaves can be.
        if (t.status == TaskStatus.IN_PROGRESS && t.id !in skip && seen.add(t.id)) out += t
    }
    rows.forEach { walk(it) }
    return out
}

/** Keys for the background timer cards. Repeated cards of one task and session
 *  get a #n suffix. */
fun cardKeys(items: List<Live>): List<String> {
    val n = HashMap<String, Int>()
    return items.map { l ->
        val base = "bg-${l.taskId}-${l.sessionId.orEmpty()}"
        // This is a per-base counter. Three cards of task a with no session give "bg-a-",
        // "bg-a-#2" and "bg-a-#3". A null session and an empty one share a base.
        val c = (n[base] ?: 0) + 1
        n[base] = c
        if (c == 1) base else "$base#$c"
    }
}

/** The live task as found in the loaded day tree. */
fun findLiveTask(ui: TodayUi): Task? =
    ui.live?.let { l -> findOnPage(ui, l.taskId) }

private fun findOnPage(ui: TodayUi, id: String): Task? =
    (ui.day.tasks + ui.day.overdue).firstNotNullOfOrNull { it.find(id) }

/** IDs of rows that are nested inside another row of the same list. */
fun nestedIds(rows: List<Task>): Set<String> =
    rows.filter { t -> rows.any { it.id != t.id && it.contains(t.id) } }.mapTo(HashSet()) { it.id }

/** Whether the open span doesn't contain today, which shows the back-to-today chip. */
fun offToday(ui: TodayUi): Boolean {
    val d = ui.day.date
    val today = ui.today
    return if (ui.mode == SchedMode.GRID) when (ui.gridView) {
        GridView.DAY -> d != today
        // Today counts as on screen anywhere in the three-day window, not only on d.
        GridView.THREE -> today !in TimeGridLayout.threeDays(d)
        GridView.WEEK -> mondayOf(d) != mondayOf(today)
    } else when (ui.view) {
        SchedView.DAY -> d != today
        SchedView.WEEK -> mondayOf(d) != mondayOf(today)
        // The year is compared too, so the same month of another year counts as off today.
        SchedView.MONTH -> d.year != today.year || d.month != today.month
    }
}

@Composable
fun TodayScreen(
    ui: TodayUi,
    cb: TodayCallbacks,
    modifier: Modifier = Modifier,
    /** Passed on to the time grid. */
    dense: Boolean = false,
) {
    val p = Today.colors
    val res = LocalContext.current.resources

    val day = ui.day
    // Rows nested inside another row aren't counted on their own.
    val nested = remember(day.tasks) { nestedIds(day.tasks) }
    val open = day.tasks.count { !it.isDone && it.id !in nested }
    val done = day.tasks.count { it.isDone && it.id !in nested }

    // Dates shown by the grid: the loaded span if there is one, else derived from the view.
    val gspan = ui.gridSpan
    val spanDates = remember(ui.mode, ui.gridView, gspan, day.date) {
        gspan?.dates ?: when (ui.gridView) {
            GridView.DAY -> listOf(day.date)
            GridView.THREE -> TimeGridLayout.threeDays(day.date)
            GridView.WEEK -> weekDays(day.date)
        }
    }

    val title: String
    val sub: String
    if (ui.mode == SchedMode.GRID) {
        when (ui.gridView) {
            GridView.DAY -> { title = dayTitle(res, day.date); sub = weekday(res, day.date) }
            GridView.THREE, GridView.WEEK -> {
                // first() and last() throw on an empty list, so spanDates must hold at least one
                // date here.
                title = stringResource(
                    R.string.range_title,
                    dayTitle(res, spanDates.first()),
                    dayTitle(res, spanDates.last()),
                )
                sub = monthTitle(res, spanDates.first())
            }
        }
    } else when (ui.view) {
        SchedView.DAY -> {
            title = dayTitle(res, day.date)
            sub = buildString {
                append(stringResource(R.string.day_sub, weekday(res, day.date), open, done))
                // The overdue count is shown only when today is open.
                if (day.date == ui.today && day.overdue.isNotEmpty()) {
                    append(" · ")
                    append(stringResource(R.string.overdue_sub, day.overdue.size))
                }
            }
        }
        SchedView.WEEK -> {
            val week = weekDays(day.date)
            title = stringResource(R.string.range_title, dayTitle(res, week.first()), dayTitle(res, week.last()))
            sub = stringResource(R.string.week_hint)
        }
        SchedView.MONTH -> {
            title = monthTitle(res, day.date)
            sub = stringResource(R.string.month_hint)
        }
    }

    // Navigation labels follow the span.
    val (prevRes, nextRes) = if (ui.mode == SchedMode.GRID) when (ui.gridView) {
        GridView.DAY -> R.string.prev_day to R.string.next_day
        GridView.THREE -> R.string.prev_three to R.string.next_three
        GridView.WEEK -> R.string.prev_week to R.string.next_week
    } else when (ui.view) {
        SchedView.DAY -> R.string.prev_day to R.string.next_day
        SchedView.WEEK -> R.string.prev_week to R.string.next_week
        SchedView.MONTH -> R.string.prev_month to R.string.next_month
    }

    // View switch labels; the selected index is the view's ordinal.
    val viewLabels = if (ui.mode == SchedMode.GRID)
        listOf(R.string.view_day, R.string.view_three, R.string.view_week).map { stringResource(it) }
    else listOf(R.string.view_day, R.string.view_week, R.string.view_month).map { stringResource(it) }
    // Labels are listed in enum entry order, so the ordinal selects the label and entries[i] in
    // the callback maps it back.
    val selectedIdx = if (ui.mode == SchedMode.GRID) ui.gridView.ordinal else ui.view.ordinal
    val viewLbl = stringResource(R.string.views)

    val offline = ui.offline
    // The back-to-today chip shows while the open span doesn't contain today.
    val off = offToday(ui)
    Column(modifier.fillMaxSize()) {
        PageHead(
            title, null, sub,
            { IconTap(TodayIcon.Left, stringResource(prevRes), onClick = cb.onPrev) },
            { IconTap(TodayIcon.Right, stringResource(nextRes), onClick = cb.onNext) },
        ) {
            if (off) {
                Box(
                    Modifier
                        .heightIn(min = 34.dp)
                        .pressClick(onClick = cb.onToday)
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(stringResource(R.string.back_to_today), color = p.ink, style = Today.type.meta)
                }
            }
            // Keyed on ui, this lambda is rebuilt on every new state; it reads ui.mode at tap time
            // from the state it captured.
            val onSelectedChange = remember(ui, cb) {
                { i: Int ->
                    if (ui.mode == SchedMode.GRID) cb.onGridView(GridView.entries[i])
                    else cb.onView(SchedView.entries[i])
                }
            }
            Segmented(
                viewLabels,
                selectedIdx,
                viewLbl,
                Modifier.weight(1f),
                true,
                onSelectedChange,
            )
        }
        if (offline) NoteBar(stringResource(R.string.offline))
        if (ui.mode == SchedMode.GRID) {
            TimeGridView(
                dates = spanDates,
                // Tasks of the loaded span; empty until it arrives.
                spanTasks = gspan?.tasks ?: emptyList(),
                today = ui.today,
                mainDate = day.date,
                live = ui.live,
                background = ui.background,
                dense = dense,
                onOpenDay = cb.onOpenDay,
                onOpen = cb.onOpen,
                onSquare = cb.onSquare,
                onLongStart = cb.onLongStart,
                onSchedule = cb.onSchedule,
                onResize = cb.onResize,
                onQuickCreateAt = cb.onQuickCreateAt,
                modifier = Modifier.weight(1f),
            )
        } else when (ui.view) {
            SchedView.DAY -> DayList(ui, cb)
            SchedView.WEEK -> WeekView(
                span = ui.span ?: SpanState(weekDays(day.date), emptyList(), false),
                today = ui.today, live = ui.live, background = ui.background,
                onOpenDay = cb.onOpenDay, onAddAt = cb.onAddAt,
                onSquare = cb.onSquare, onLongStart = cb.onLongStart,
            )
            SchedView.MONTH -> MonthView(
                span = ui.span ?: SpanState(emptyList(), emptyList(), false),
                anchor = day.date, today = ui.today, onOpenDay = cb.onOpenDay,
            )
        }
    }
}

@Composable
private fun DayList(ui: TodayUi, cb: TodayCallbacks) {
    val p = Today.colors
    val day = ui.day

    // Which done groups are expanded; kept across leaving the page and coming back.
    val expandedDone = rememberSaveable { mutableStateOf(setOf<String>()) }
    // Each toggle builds a new set, so the saveable state sees the change.
    val toggleDone = { id: String -> expandedDone.value = if (id in expandedDone.value) expandedDone.value - id else expandedDone.value + id }

    val group = rememberSwipeGroup()
    // The last reading of a timer that just stopped, shown on its row.
    val (flash, flashOn) = remember { mutableStateOf<RowFlash?>(null) }
    val actions = RowActions(
        onSquare = cb.onSquare,
        onFold = toggleDone,
        onOpen = cb.onOpen,
        onPlan = cb.onPlan,
        onLongStart = cb.onLongStart,
        onDelete = cb.onDelete,
        onComplete = cb.onComplete,
        swipe = group,
        flash = flash,
    )

    // Close open swipes when another day is opened.
    LaunchedEffect(day.date) { group.close() }

    val today = ui.today
    val onToday = day.date == today
    val liveTask = findLiveTask(ui)
    // The live track belongs to the page when today is open or its task is on the page.
    val onPageLive = ui.live != null && (onToday || liveTask != null)
    // Background timers follow the same rule.
    val bgOnPage = ui.background.filter { onToday || findOnPage(ui, it.taskId) != null }
    val showNext = ui.next?.takeIf { onToday || findOnPage(ui, it.rootId) != null }
    // Idle and the rest offer only show on today.
    val showIdle = if (!onToday) null else ui.idleSince?.takeIf { showsIdle(ui) }
    val offer = if (!onToday) null else ui.restOffer
    val working = ui.live?.takeIf { !it.paused } != null

    // In-progress tasks without a running timer.
    val parked = remember(day.tasks, day.overdue, ui.live, ui.background) {
        // The live timer is skipped even when it is not on the page, so a running task is never
        // parked.
        parkedOf(day.tasks + day.overdue, (listOfNotNull(ui.live) + ui.background).map { it.taskId }.toSet())
    }
    // Tasks already on the rail leave the open and overdue lists.
    val railIds = (listOfNotNull(ui.live?.takeIf { onPageLive }) + bgOnPage).map { it.taskId }.toSet() +
        parked.map { it.id }
    // Nesting is checked within each list separately, so an overdue row inside a day row is not
    // excluded.
    val nested = remember(day.tasks, day.overdue) { nestedIds(day.tasks) + nestedIds(day.overdue) }
    val open = day.tasks.filter { !it.isDone && it.id !in railIds && it.id !in nested }
    val done = day.tasks.filter { it.isDone && it.id !in nested }
    val overdue = day.overdue.filter { it.id !in railIds && it.id !in nested }

    // Flash the collapsed done line when the loaded day gains done tasks.
    val doneFlash = remember { mutableIntStateOf(0) }
    // This one-slot array keeps the previous reading across recompositions without itself causing
    // a recomposition.
    val doneSeen = remember { arrayOfNulls<Triple<LocalDate, Int, Boolean>>(1) }
    LaunchedEffect(day.date, done.size, day.loaded, ui.doneOpen) {
        val prev = doneSeen[0]
        doneSeen[0] = Triple(day.date, done.size, day.loaded)
        // The done line flashes only when the done list is collapsed, the day is the same as the
        // last reading, both readings were loaded, and the count grew. Loading a day, or 2 done
        // becoming 3 on another date, flashes nothing.
        if (!ui.doneOpen && prev != null && prev.first == day.date && prev.third && day.loaded &&
            done.size > prev.second
        ) doneFlash.intValue++
    }

    val listState = rememberLazyListState()
    val runningId = ui.live?.takeIf { !it.paused }?.taskId
    // A task starting to run scrolls the list back to the top.
    LaunchedEffect(runningId) {
        // The list scrolls only when it is not already at the top.
        if (runningId != null && listState.firstVisibleItemIndex > 0) listState.animateScrollToItem(0)
    }

    val rowsOpen = rememberSaveable { mutableStateOf(false) }
    val hung = bgOnPage.size + parked.size
    // With few rail rows the expanded rail closes again.
    LaunchedEffect(hung <= BACKGROUND_ROWS) { if (hung <= BACKGROUND_ROWS) rowsOpen.value = false }

    val justAdded = ui.justAdded
    // The index is -1 when the task is not among the open rows, for example when it is done or on
    // the rail.
    val addedAt = if (justAdded != null) open.indexOfFirst { it.id == justAdded } else -1
    val shownAdded = remember { arrayOfNulls<String>(1) }
    // Scroll a just-added task into view once, counting the rows shown above the list.
    LaunchedEffect(justAdded, addedAt >= 0) {
        if (justAdded == null || addedAt < 0) return@LaunchedEffect
        // Marking the id before the visibility check means each added task is handled at most
        // once, even when no scroll is needed.
        if (shownAdded[0] == justAdded) return@LaunchedEffect
        shownAdded[0] = justAdded
        // Each shown strip above the list adds one. With idle and the live card shown, above is 2,
        // so addedAt 4 scrolls to item 6.
        val above = listOf(showIdle != null, showNext != null, offer != null, onPageLive, hung > 0).count { it }
        // A row already visible is left where it is.
        if (listState.layoutInfo.visibleItemsInfo.any { it.key == justAdded }) return@LaunchedEffect
        listState.animateScrollToItem(above + addedAt)
    }

    val rects = remember { TitleRects() }
    val liveCardKey = ui.live?.takeIf { onPageLive }?.let { liveKey(it) }
    // The fly target is recomputed only when the live card's key changes.
    val fly = remember(liveCardKey) { rects.flyTo(liveCardKey) }
    val bgCardKeys = bgOnPage.map { liveKey(it) }
    // This runs after every successful composition, so the rects follow the current card keys.
    SideEffect { rects.settle(liveCardKey, bgCardKeys) }

    val clock = Today.motion.clock
    val running = remember(ui.live, ui.background) { Timers(ui.live, ui.background).running }
    // A timer leaving the running set flashes its last reading on its row.
    // The first reading flashes nothing.
    val prevRailIds = remember { arrayOfNulls<List<Live>>(1) }
    LaunchedEffect(running) {
        val prev = prevRailIds[0]
        prevRailIds[0] = running
        if (prev == null) return@LaunchedEffect
        // Only the first stopped timer is flashed. If two stop in the same change, the other gets
        // no flash.
        val gone = prev.firstOrNull { t -> running.none { sameItem(it, t) } }
        // A timer with an empty task id has no row to flash on.
        if (gone != null && gone.taskId.isNotEmpty())
            // The elapsed time is read at the clock's current time and shown as mm:ss.
            flashOn(RowFlash(gone.taskId, mmss(gone.elapsedSecondsAt(clock.now()))))
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().closeSwipesOnTouchOrScroll(group, listState),
            state = listState,
            contentPadding = PaddingValues(horizontal = boardGutter(maxWidth)),
        ) {
            addDayItems(
                showIdle, working, onPageLive, hung, open, day, done, ui, overdue, showNext, offer, cb, liveTask, fly,
                bgOnPage, rowsOpen, rects, parked, actions, nested, expandedDone, p, doneFlash,
            )
        }
    }
}

// The collapsible line summing up the done tasks; a positive [flash] change briefly lights it.
@Composable
internal fun DoneLine(count: Int, expanded: Boolean, flash: Int, onFlip: () -> Unit) {
    val p = Today.colors
    val animate = Today.motion.animate
    val glow = remember { Animatable(0f) }
    LaunchedEffect(flash) {
        // The initial 0, or any non-positive value, lights nothing; the effect reruns only when
        // flash changes.
        if (flash <= 0) return@LaunchedEffect
        glow.snapTo(1f)
        // Without animation, the full glow is held for the same 900 ms and then cleared at once.
        if (animate) glow.animateTo(0f, tween(900))
        else { delay(900L); glow.snapTo(0f) }
    }
    val stateWord = stringResource(if (expanded) R.string.sq_expanded else R.string.sq_collapsed)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 2.dp)
            .heightIn(min = 44.dp)
            .drawBehind {
                val g = glow.value
                // The glow value is used as the fill alpha, so nothing is drawn at 0.
                if (g > 0f) drawRect(p.well.copy(alpha = g))
            }
            .semantics { stateDescription = stateWord }
            .pressClick(onClick = onFlip)
            .padding(start = 4.dp, end = 6.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.done_line, count),
            modifier = Modifier.weight(1f),
            color = p.ink2, style = Today.type.body.copy(fontSize = 13.5.sp),
        )
        Icon(if (expanded) TodayIcon.Up else TodayIcon.Down, tint = p.ink2, size = 16.dp)
    }
}

// The add-task button.
@Composable
fun AddButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val p = Today.colors
    Box(
        modifier
            .padding(16.dp)
            .background(p.ink)
            .pressClick(stringResource(R.string.add_task), pressScale = 0.94f, onClick = onClick)
            .padding(15.dp),
        contentAlignment = Alignment.Center,
    ) {
        Icon(TodayIcon.Plus, tint = p.surface, size = 22.dp)
    }
}
