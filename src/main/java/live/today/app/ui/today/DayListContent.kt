package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import live.today.app.data.DayState
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Task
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
    if (idle != null) item(key = "idle") { IdleCardItem(idle, showCard)(this) }

    // Drops the 12dp gap when the idle line is on top.
    val gap = (if (idle != null) 0 else 12).dp

    // The next step and its offer: ahead of the live item when nothing is running, otherwise after the behind group.
    val nextAdder = { k: String ->
        if (next != null) item(key = k) { NextStepItem(next, callbacks, runningNow, gap, ui)(this) }
        if (offer != null) item(key = "$k-offer") { RestOfferItem(offer, callbacks, runningNow, next, gap)(this) }
    }

    if (!runningNow) nextAdder("next")

    if (showCard) item(key = "live") { RunningCardItem(runningNow, next, offer, idle, ui, liveTask, callbacks, hung, fly)(this) }

    if (hung > 0) item(key = "behind") { BackgroundRowsItem(callbacks, showCard, gap, behind, rowsOpen, rects, parked)(this) }

    // Running moves the next step below the live card and behind group. The key changes to
    // "next-after" (and "next-after-offer"), so the LazyColumn treats it as a new item rather than
    // moving the old one.
    if (runningNow) nextAdder("next-after")

    items(open, key = { it.id }) { t ->
        TaskBlock(t, ui.live, folded.value, false, actions, openIds = nested, background = ui.background)
    }

    // Waits for day.loaded, so the empty notice does not show before the tasks have arrived.
    if (day.loaded && day.tasks.isEmpty()) item(key = "empty") { DayEmptyContent(colors)(this) }

    // Done line, and the done tasks while it is open.
    if (done.isNotEmpty()) item(key = "done-line") { DoneLineContent(done, ui, callbacks, doneFlash)(this) }
    // The done rows show only while the line is open. With no done tasks, neither the line nor the
    // rows appear.
    if (ui.doneOpen) items(done, key = { it.id }) { t ->
        TaskBlock(t, ui.live, folded.value, false, actions, openIds = nested, background = ui.background)
    }

    // Overdue and undated groups show only on today's list.
    if (day.date == ui.today && overdue.isNotEmpty()) {
        item(key = "overdue-head") { OverdueHeadingItem(overdue, callbacks, day)(this) }
        // The "o-" prefix keeps these keys apart from the bare ids used by the open and done rows.
        // LazyColumn keys must be unique.
        // Overdue rows come from earlier days, so they show their day.
        items(overdue, key = { "o-${it.id}" }) { t ->
            TaskBlock(t, ui.live, folded.value, true, actions, openIds = nested, background = ui.background)
        }
    }
    if (day.date == ui.today && day.undatedCount > 0) item(key = "undated") { UndatedRowItem(callbacks, day, colors)(this) }
    // This item is always added, so the list never ends on a conditional item and is never empty.
    item(key = "room") { BottomRoom() }
}

