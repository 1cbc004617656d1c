package live.today.app.ui.today

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import live.today.app.R
import live.today.app.data.DayState
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Task
import live.today.app.ui.components.BoardHeading
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

// The Today board list: idle line, next step and offer, live task, behind group, the day's open tasks,
// and the done / overdue / undated groups. `addDayItems` is the LazyColumn's `LazyListScope.() -> Unit` body.
internal fun LazyListScope.addDayItems(
    idle: Long?,
    runningNow: Boolean,
    showCard: Boolean,
    hung: Int,
    open: List<Task>,
    day: DayState,
    done: List<Task>,
    ui: TodayUi,
    overdue: List<Task>,
    next: NextStep?,
    offer: Int?,
    callbacks: TodayCallbacks,
    liveTask: Task?,
    fly: TitleFly?,
    behind: List<Live>,
    rowsOpen: MutableState<Boolean>,
    rects: TitleRects,
    parked: List<Task>,
    actions: RowActions,
    nested: Set<String>,
    folded: MutableState<Set<String>>,
    colors: TodayColors,
    doneFlash: MutableIntState,
) {
    if (idle != null) item(key = "idle") { DayListIdleContent(idle, showCard) }

    // Drops the 12dp gap when the idle line is on top.
    val gap = (if (idle != null) 0 else 12).dp

    // The next step and its offer: ahead of the live item when nothing is running, otherwise after the behind group.
    val nextAdder = { k: String ->
        if (next != null) item(key = k) { NextItemContent(next, callbacks, runningNow, gap, ui) }
        if (offer != null) item(key = "$k-offer") { NextOfferContent(offer, callbacks, runningNow, next, gap) }
    }

    if (!runningNow) nextAdder("next")

    if (showCard) item(key = "live") { LiveItemContent(runningNow, next, offer, idle, ui, liveTask, callbacks, hung, fly) }

    if (hung > 0) item(key = "behind") { BehindContent(callbacks, showCard, gap, behind, rowsOpen, rects, parked) }

    // Running moves the next step below the live card and behind group. The key changes to
    // "next-after" (and "next-after-offer"), so the LazyColumn treats it as a new item rather than
    // moving the old one.
    if (runningNow) nextAdder("next-after")

    items(open, key = { it.id }) { t ->
        TaskBlock(t, ui.live, folded.value, false, actions, openIds = nested, background = ui.background)
    }

    // Waits for day.loaded, so the empty notice does not show before the tasks have arrived.
    if (day.loaded && day.tasks.isEmpty()) item(key = "empty") { EmptyContent(colors) }

    // Done line, and the done tasks while it is open.
    if (done.isNotEmpty()) item(key = "done-line") { DoneLine(done.size, ui.doneOpen, doneFlash.intValue, callbacks.onToggleDone) }
    // The done rows show only while the line is open. With no done tasks, neither the line nor the
    // rows appear.
    if (ui.doneOpen) items(done, key = { it.id }) { t ->
        TaskBlock(t, ui.live, folded.value, false, actions, openIds = nested, background = ui.background)
    }

    // Overdue and undated groups show only on today's list.
    if (day.date == ui.today && overdue.isNotEmpty()) {
        item(key = "overdue-head") { OverdueHeadContent(overdue, callbacks, day) }
        // The "o-" prefix keeps these keys apart from the bare ids used by the open and done rows.
        // LazyColumn keys must be unique.
        // Overdue rows come from earlier days, so they show their day.
        items(overdue, key = { "o-${it.id}" }) { t ->
            TaskBlock(t, ui.live, folded.value, true, actions, openIds = nested, background = ui.background)
        }
    }
    if (day.date == ui.today && day.undatedCount > 0) item(key = "undated") { UndatedContent(callbacks, day, colors) }
    // This item is always added, so the list never ends on a conditional item and is never empty.
    item(key = "room") { BottomRoom() }
}

// The idle line on top; 8dp under it when the live card follows.
@Composable
private fun DayListIdleContent(idle: Long, showCard: Boolean) {
    IdleCard(idle, Modifier.padding(top = 12.dp, bottom = if (showCard) 8.dp else 0.dp))
}

// The next step hint. It sits flush while something runs; no long-press start while an auto run
// or a rest timer is live.
@Composable
private fun NextItemContent(next: NextStep, cb: TodayCallbacks, runningNow: Boolean, top: Dp, ui: TodayUi) {
    NextHint(
        next,
        onStart = { cb.onStartNext(next) },
        onClose = cb.onLongStartNext?.let { onLongStartNext ->
            if (ui.live?.auto == true || ui.live?.isRestTimer == true) null else {
                { onLongStartNext(next) }
            }
        },
        modifier = Modifier.padding(top = if (runningNow) 0.dp else top),
    )
}

// The rest offer. The top gap applies only when nothing sits above it: no running task and no
// next hint.
@Composable
private fun NextOfferContent(offer: Int, cb: TodayCallbacks, runningNow: Boolean, next: NextStep?, top: Dp) {
    RestOfferLine(
        offer,
        onStart = cb.onAcceptRest,
        onSkip = cb.onSkipRest,
        modifier = Modifier.padding(top = if (!runningNow && next == null) top else 0.dp),
    )
}

// The live card: 6dp under a next hint or offer when nothing runs, flush under the idle line,
// else 12dp; the bottom gap only when nothing hangs behind it.
@Composable
private fun LiveItemContent(
    runningNow: Boolean,
    next: NextStep?,
    offer: Int?,
    idle: Long?,
    ui: TodayUi,
    liveTask: Task?,
    cb: TodayCallbacks,
    hung: Int,
    fly: TitleFly?,
) {
    val padTop = when {
        !runningNow && (next != null || offer != null) -> 6.dp
        idle != null -> 0.dp
        else -> 12.dp
    }
    // showCard is only true while ui.live is set.
    RunningCard(
        ui.live!!,
        liveTask,
        cb.live,
        Modifier.padding(top = padTop, bottom = if (hung == 0) 6.dp else 0.dp),
        fly,
    )
}

// The background timers and parked tasks; the top gap only when no live card sits above them.
@Composable
private fun BehindContent(
    cb: TodayCallbacks,
    showCard: Boolean,
    top: Dp,
    behind: List<Live>,
    rowsOpen: MutableState<Boolean>,
    rects: TitleRects,
    parked: List<Task>,
) {
    BackgroundRows(
        behind,
        cb.live,
        rowsOpen.value,
        { rowsOpen.value = it },
        Modifier.padding(top = if (showCard) 0.dp else top, bottom = 6.dp),
        isFirst = showCard,
        rects = rects,
        parked = parked,
        parkedCb = cb.parked,
    )
}

// The empty-day hint, centred mid-list.
@Composable
private fun EmptyContent(colors: TodayColors) {
    Column(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 36.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.day_empty), color = colors.ink2, style = Today.type.task)
        Text(
            stringResource(R.string.day_empty_hint),
            modifier = Modifier.padding(top = 6.dp),
            color = colors.ink3, style = Today.type.meta,
        )
    }
}

// The overdue heading. The count is of the rows shown, but the action moves all of day.overdue.
@Composable
private fun OverdueHeadContent(overdue: List<Task>, cb: TodayCallbacks, day: DayState) {
    BoardHeading(
        title = stringResource(R.string.overdue_title),
        meta = stringResource(R.string.n_items, overdue.size),
        actionLabel = stringResource(R.string.move_all_today),
    ) { cb.onMoveAllToday(day.overdue) }
}

// The "N undated" line; it opens the undated items when the caller offers that.
@Composable
private fun UndatedContent(cb: TodayCallbacks, day: DayState, c: TodayColors) {
    val open = cb.onOpenUndated
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 14.dp)
            .heightIn(min = 44.dp)
            .then(if (open != null) Modifier.pressClick(onClick = open) else Modifier)
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            stringResource(R.string.undated_line, day.undatedCount),
            modifier = Modifier.weight(1f),
            color = c.ink2, style = Today.type.body,
        )
        if (open != null) Icon(TodayIcon.Right, tint = c.ink3, size = 14.dp)
    }
}
