package live.today.app.ui.today

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import live.today.app.data.DayState
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Task
import live.today.app.ui.components.SwipeGroup
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.closeSwipesOnTouchOrScroll
import live.today.app.ui.theme.TodayColors

// The Today board list: idle line, next step and offer, live task, behind group, the day's open tasks,
// and the done / overdue / undated groups. `addDayItems` is the LazyColumn's `LazyListScope.() -> Unit` body.
internal class DayListContent(
    private val swipe: SwipeGroup,
    private val listState: LazyListState,
    private val idle: Long?,
    private val showCard: Boolean,
    private val next: NextStep?,
    private val callbacks: TodayCallbacks,
    private val ui: TodayUi,
    private val runningNow: Boolean,
    private val offer: Int?,
    private val liveTask: Task?,
    private val hung: Int,
    private val fly: TitleFly,
    private val rowsOpen: MutableState<Boolean>,
    private val behind: List<Live>,
    private val titles: TitleRects,
    private val parked: List<Task>,
    private val open: List<Task>,
    private val folded: MutableState<Set<String>>,
    private val actions: RowActions,
    private val nested: Set<String>,
    private val day: DayState,
    private val colors: TodayColors,
    private val done: List<Task>,
    private val overdue: List<Task>,
    private val doneFlash: MutableIntState,
) {
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        val modifier = Modifier.fillMaxSize().closeSwipesOnTouchOrScroll(swipe, listState)
        val values = PaddingValues(horizontal = boardGutter(boxScope.maxWidth))
        // The content lambda is rebuilt only when one of these keys changes by equals. swipe and
        // listState are not keys, and doneFlash is passed as the state object itself rather than
        // its value, so its changes need no rebuild.
        LazyColumn(modifier = modifier, state = listState, contentPadding = values, content = remember(
            idle, showCard, next, callbacks, ui, runningNow, offer, liveTask, hung, fly, rowsOpen, behind, titles,
            parked, open, folded, actions, nested, day, colors, done, overdue
        ) {
            { scope: LazyListScope ->
                scope.addDayItems(idle, runningNow, showCard, hung, open, day, done, ui, overdue, next, offer, callbacks, liveTask, fly, behind, rowsOpen,
                    titles, parked, actions, nested, folded, colors, doneFlash)
            }
        })
    }
}

private fun LazyListScope.addDayItems(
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
    fly: TitleFly,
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
        TaskBlock(t, ui.live, folded.value, false, actions, nested = nested, blockColor = ui.background)
    }

    // Waits for day.loaded, so the empty notice does not show before the tasks have arrived.
    if (day.loaded && day.tasks.isEmpty()) item(key = "empty") { EmptyContent(colors) }

    // Done line, and the done tasks while it is open.
    if (done.isNotEmpty()) item(key = "done-line") { DoneLineContent(done, ui, callbacks, doneFlash) }
    // The done rows show only while the line is open. With no done tasks, neither the line nor the
    // rows appear.
    if (ui.doneOpen) items(done, key = { it.id }) { t ->
        TaskBlock(t, ui.live, folded.value, false, actions, nested = nested, blockColor = ui.background)
    }

    // Overdue and undated groups show only on today's list.
    if (day.date == ui.today && overdue.isNotEmpty()) {
        item(key = "overdue-head") { OverdueHeadContent(overdue, callbacks, day) }
        // The "o-" prefix keeps these keys apart from the bare ids used by the open and done rows.
        // LazyColumn keys must be unique.
        items(overdue, key = { "o-${it.id}" }) { t ->
            ElapsedTicker(t.elapsedCursor, ui.live)
            FlatBlock(
                FlatBlockInput(
                    row = taskRowOf(t), isSubtask = false, snoozed = false,
                    chips = chipShape(t, ui.live, folded.value, ui.background), actions = actions,
                    draggable = false, nested = nested, blockColor = ui.background
                )
            )
        }
    }
    if (day.date == ui.today && day.undatedCount > 0) item(key = "undated") { UndatedContent(callbacks, day, colors) }
    // This item is always added, so the list never ends on a conditional item and is never empty.
    item(key = "room") { }
}
