/*
 * Builds the day board's scrolling list inside a BoxWithConstraints. invoke assembles one
 * LazyListScope block of keyed items and hands it to a LazyColumn, whose sideways padding comes
 * from boardGutter of the box's maximum width. The sections run in a fixed order: idle, then next
 * step and offer, live card, behind, open rows, empty notice, done line and rows, overdue head and
 * rows, undated notice, and a closing room item. The next step and offer move after the live and
 * behind items while a task runs. Each item hands its drawing to a small item class, built with
 * the values it needs and then invoked with the item scope.
 */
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import live.today.app.data.DayState
import live.today.app.data.Live
import live.today.app.data.NextStep
import live.today.app.data.Task
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.closeSwipesOnTouchOrScroll
import live.today.app.ui.components.SwipeGroup
import live.today.app.ui.theme.TodayColors

/**
 * Content of the day board's BoxWithConstraints: the lazy list of the day,
 * padded sideways by the board gutter for the available width.
 */
internal class DayListBoxContent(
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
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // The block is a lambda that LazyColumn runs to build its items. Every item carries a
        // fixed string key or a task-based key, so Compose can keep each row's state and scroll
        // position when sections come and go.
        val listBlock: LazyListScope.() -> Unit = {
            if (idle != null) {
                // idle is only tested for null here, and its value is passed on to the idle item
                // together with showCard.
                item(key = "idle") { DayListIdleItem(idle, showCard)(this) }
            }
            // Rows sit flush under the idle item; without it they keep a 12dp gap.
            val top = if (idle != null) 0.dp else 12.dp
            val nextItem: (String) -> Unit = { k ->
                if (next != null) {
                    // The key comes from the call site, so the step is keyed "next" in the leading
                    // place and "next-after" in the trailing place. runningNow lets only one of
                    // the two calls happen, so the step shows once.
                    item(key = k) { DayListNextItem(next, callbacks, runningNow, top, ui)(this) }
                }
                if (offer != null) {
                    // The offer's key is built from the same base, for example "next-offer" or
                    // "next-after-offer". It is shown whenever offer is set, even if next is null.
                    item(key = "$k-offer") { DayListOfferItem(offer, callbacks, runningNow, next, top)(this) }
                }
            }
            // The next step leads the list unless a task is running; then it follows the live and behind items.
            if (!runningNow) {
                nextItem("next")
            }
            if (showCard) {
                // The live card appears only when showCard is set. The behind item below is also
                // given showCard.
                item(key = "live") {
                    DayListLiveItem(runningNow, next, offer, idle, ui, liveTask, callbacks, hung, fly)(this)
                }
            }
            if (hung > 0) {
                // Depends on hung alone: with hung at 0 no behind item appears, even if the behind
                // list has entries.
                item(key = "behind") {
                    DayListBehindItem(callbacks, showCard, top, behind, rowsOpen, titles, parked)(this)
                }
            }
            if (runningNow) {
                // The trailing place for the next step, used only while a task is running.
                nextItem("next-after")
            }
            val openKey: (Task) -> Any = { it.id }
            items(
                open.size,
                OpenKeyIndexer(openKey, open),
                OpenTypeIndexer(OpenTypeNone, open),
            ) { index -> DayListOpenItem(open, ui, actions, nested, folded)(this, index) }
            if (day.loaded && day.tasks.isEmpty()) {
                // Needs both conditions, so a day that has not loaded yet shows no empty notice.
                item(key = "empty") { DayListEmptyItem(colors)(this) }
            }
            if (done.isNotEmpty()) {
                // The done line shows whenever there are done tasks, while the done rows below
                // show only while ui.doneOpen is set.
                item(key = "done-line") { DayListDoneLine(done, ui, callbacks, doneFlash)(this) }
            }
            if (ui.doneOpen) {
                // Done rows use the bare task id, the same key form as open rows, so a task must
                // not be in both lists at once or the keys would repeat.
                val doneKey: (Task) -> Any = { it.id }
                // DoneTypeNone gives every done row a null content type, so they all share one
                // type.
                items(
                    done.size,
                    DoneKeyIndexer(doneKey, done),
                    DoneTypeIndexer(DoneTypeNone, done),
                ) { index -> DayListDoneItem(done, ui, actions, nested, folded)(this, index) }
            }
            if (day.date == ui.today && overdue.isNotEmpty()) {
                // The overdue section shows only when the board is on ui.today and at least one
                // task is overdue.
                item(key = "overdue-head") { DayListOverdueHead(overdue, callbacks, day)(this) }
                // Prefixed so an overdue row never shares a key with the same task elsewhere in the list.
                val overdueKey: (Task) -> Any = { "o-" + it.id }
                // OverdueTypeNone gives every overdue row a null content type, so they all share
                // one type.
                items(
                    overdue.size,
                    OverdueKeyIndexer(overdueKey, overdue),
                    OverdueTypeIndexer(OverdueTypeNone, overdue),
                ) { index -> DayListOverdueItem(overdue, ui, actions, nested, folded)(this, index) }
            }
            if (day.date == ui.today && day.undatedCount > 0) {
                // Like the overdue section, this shows only for today, and only when undatedCount
                // is above zero.
                item(key = "undated") { DayListUndatedItem(callbacks, day, colors)(this) }
            }
            item(key = "room") { DayListRoomItem(this) }
        }
        // The gutter is worked out again from scope.maxWidth on each composition, so the padding
        // follows the box's width. The swipe modifier uses the same listState as the column, so
        // scrolling the list closes open swipes.
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .closeSwipesOnTouchOrScroll(swipe, listState),
            state = listState,
            contentPadding = PaddingValues(horizontal = boardGutter(scope.maxWidth)),
            content = listBlock,
        )
    }
}
