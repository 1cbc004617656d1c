/*
 * Renders a span of dates as either a week of task panels or a month grid of day cells. WeekView
 * measures the available width and either lays each date out as an equal-width column or as an
 * item in a scrolling list. Both layouts use DayPanel, which orders the day's tasks and draws a
 * WeekCard for each. MonthView splits the grid from monthGrid into rows of seven MonthCells, each
 * summarising its day and opening it on tap. Both views filter span.tasks by date per panel or
 * cell, and wideGutter sets the side margin on very wide screens.
 */
package live.today.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import live.today.app.R
import live.today.app.core.monthGrid
import live.today.app.core.weekdayIndex
import live.today.app.data.Live
import live.today.app.data.SpanState
import live.today.app.data.Task
import live.today.app.ui.components.Icon
import live.today.app.ui.components.StartSquare
import live.today.app.ui.components.SquareState
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.dayTitle
import live.today.app.ui.theme.Today

/** Week / month span views. */

val WeekColumnsMin = 1000.dp

/**
 * Shows one panel per date in span.dates, so a task is shown only if its day matches one of those
 * dates.
 */
@Composable
fun WeekView(
    span: SpanState,
    today: LocalDate,
    live: Live?,
    background: List<Live>,
    onOpenDay: (LocalDate) -> Unit,
    onAddAt: (LocalDate) -> Unit,
    onSquare: (Task) -> Unit,
    onLongStart: ((Task) -> Unit)? = null,
) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // The gutter stays at its 12dp floor until the width passes 1680dp; for example, a 2000dp
        // width gives (2000 - 1680) / 2 = 160dp per side.
        val wideGutter = wideGutter(maxWidth)
        // Columns are used only at 1000dp or wider; below that each day gets a full-width row in a
        // list.
        if (maxWidth >= WeekColumnsMin) {
            // Columns: one equal-width panel per date, side by side.
            Row(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = wideGutter, vertical = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The whole task list is filtered once per date, so the work grows with dates
                // times tasks.
                span.dates.forEach { d ->
                    val dayTasks = span.tasks.filter { it.day == d }
                    // weight(1f) gives every date the same share of the row's width, whatever its
                    // task count.
                    DayPanel(d, dayTasks, today, live, background, span.loaded, onOpenDay, onAddAt, onSquare, onLongStart, Modifier.weight(1f))
                }
            }
        } else {
            // Caps the list content near 640dp and centres it: a 900dp width gives (900 - 640) / 2
            // = 130dp per side, while at 400dp the result is negative and the 12dp from wideGutter
            // wins.
            val gutter = maxOf(wideGutter, (maxWidth - 640.dp) / 2)
            // Starts scrolled to today; indexOf returns -1 when today is not in the span, which is
            // coerced to 0, the first date. The index applies only when the state is first
            // created.
            val listState = rememberLazyListState(span.dates.indexOf(today).coerceAtLeast(0))
            // The 140dp bottom padding leaves empty space below the last panel.
            LazyColumn(
                Modifier.fillMaxSize(),
                state = listState,
                contentPadding = PaddingValues(gutter, 12.dp, gutter, 140.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Keys must be unique in a LazyColumn, so span.dates must not repeat a date; the
                // key keeps each panel's identity when the list of dates changes.
                items(span.dates, key = { it.toString() }) { d ->
                    val dayTasks = span.tasks.filter { it.day == d }
                    DayPanel(d, dayTasks, today, live, background, span.loaded, onOpenDay, onAddAt, onSquare, onLongStart, Modifier)
                }
            }
        }
    }
}

/**
 * Draws one date's header, its task cards and an add row, and routes taps to the callbacks passed
 * down from WeekView.
 */
@Composable
private fun DayPanel(
    date: LocalDate,
    list: List<Task>,
    today: LocalDate,
    live: Live?,
    background: List<Live>,
    loaded: Boolean,
    onOpenDay: (LocalDate) -> Unit,
    onAddAt: (LocalDate) -> Unit,
    onSquare: (Task) -> Unit,
    onLongStart: ((Task) -> Unit)?,
    modifier: Modifier,
) {
    val ink = Today.colors
    val res = LocalContext.current.resources
    val wdNames = stringArrayResource(R.array.wd_name)
    val isToday = date == today
    // Not-done tasks come first and done tasks last; filter keeps the input order within each
    // group.
    val ordered = (list.filter { !it.isDone }) + (list.filter { it.isDone })
    // For today only, drawBehind paints a 2dp ink bar across the top edge of the panel.
    Column(
        modifier
            .background(ink.surface)
            .border(1.dp, ink.hair)
            .drawBehind { if (isToday) drawRect(ink.ink, size = Size(size.width, 2.dp.toPx())) }
            .padding(start = 10.dp, end = 10.dp, top = 14.dp, bottom = 6.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        val countStr = stringResource(R.string.n_items, list.size)
        // Merging the two header texts lets accessibility services read weekday and date as a
        // single heading.
        Column(Modifier.fillMaxWidth().semantics(mergeDescendants = true) { heading() }.padding(bottom = 2.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(wdNames[date.weekdayIndex()], style = Today.type.panelTitle.copy(fontSize = 16.sp, lineHeight = 20.sp), color = ink.ink)
            // The item count is appended only once loaded is true, so an unloaded span shows the
            // date alone.
            Text(dayTitle(res, date) + (if (loaded) " · $countStr" else ""), style = Today.type.meta.copy(fontSize = 12.sp), color = if (isToday) ink.ink2 else ink.ink3)
        }
        // Tapping the square toggles a leaf task through onSquare, while a task that has children
        // opens its day instead. A long-press action is wired only for leaf tasks and only when
        // onLongStart was given.
        ordered.forEach { t ->
            WeekCard(
                t, live, background,
                onClick = { if (t.isLeaf) onSquare(t) else onOpenDay(date) },
                onLongClick = if (onLongStart != null && t.isLeaf) ({ onLongStart(t) }) else null,
                onOpen = { onOpenDay(date) },
            )
        }
        // The 40dp minimum height sets the tap target for adding a task at this date; its
        // accessibility label names the day.
        Row(
            Modifier.fillMaxWidth().heightIn(min = 40.dp)
                .pressClick(stringResource(R.string.col_add_aria, dayTitle(res, date))) { onAddAt(date) }
                .padding(horizontal = 2.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(TodayIcon.Plus, size = 14.dp, tint = ink.ink3)
            Text(stringResource(R.string.col_add), Modifier.padding(start = 6.dp), style = Today.type.meta, color = ink.ink3)
        }
    }
}

/**
 * Draws one task as a row: a title and an optional subtitle on the left, then a StartSquare.
 * Tapping the body calls onOpen, and tapping the square calls onClick.
 */
@Composable
private fun WeekCard(
    t: Task,
    live: Live?,
    background: List<Live>,
    onOpen: () -> Unit,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)?,
) {
    val ink = Today.colors
    // The square's state is worked out from the task together with the current live item and the
    // background live list.
    val state = squareStateOf(t, live, background)
    val running = state == SquareState.RUNNING
    // Joins the time and the crumb path: a time of "9:00" with crumb ["Work", "Report"] gives
    // "9:00 · Work › Report". A null time with an empty crumb gives an empty string, and no
    // subtitle line is drawn.
    val subtitle = listOfNotNull(
        t.time,
        t.crumb.ifEmpty { null }?.joinToString(" › "),
    ).joinToString(" · ")
    // A running task gets a 2dp ink border in place of the 1dp hairline. The body click has no
    // ripple, but it carries an "open day" label.
    Row(
        Modifier.fillMaxWidth()
            .background(ink.surface)
            .border(if (running) 2.dp else 1.dp, if (running) ink.ink else ink.hair)
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = stringResource(R.string.open_day),
                onClick = onOpen,
            )
            .padding(start = 11.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(vertical = 6.dp), horizontalAlignment = Alignment.Start) {
            Text(
                t.title,
                style = Today.type.body.copy(fontSize = 13.5.sp, lineHeight = 19.sp),
                color = if (t.isDone) ink.ink3 else ink.ink,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (subtitle.isNotEmpty()) {
                Text(
                    subtitle,
                    Modifier.padding(top = 2.dp),
                    style = Today.type.meta.copy(fontSize = 11.5.sp),
                    color = ink.ink3,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Long press is passed on only for a task that is not done and not running, while live is
        // neither auto nor a rest timer. A null live passes both of those checks, because they
        // compare against true.
        StartSquare(
            state = state,
            title = t.title,
            expandable = !t.isLeaf,
            onTap = onClick,
            onLongPress = onLongClick.takeIf { !t.isDone && !running && live?.auto != true && live?.isRestTimer != true },
        )
    }
}

/**
 * Shows the month grid around anchor, with the tasks in span.tasks placed into their day cells.
 * Tapping any cell passes that date to onOpenDay.
 */
@Composable
fun MonthView(
    span: SpanState,
    anchor: LocalDate,
    today: LocalDate,
    onOpenDay: (LocalDate) -> Unit,
) {
    val ink = Today.colors
    val wdNames = stringArrayResource(R.array.wd_name)
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // At 720dp and wider, cells show task titles and use wideGutter; narrower screens use a
        // fixed 12dp margin and show dots.
        val wide = maxWidth >= 720.dp
        val f = if (wide) wideGutter(maxWidth) else 12.dp
        // The grid is rebuilt only when anchor changes.
        val weeks = remember(anchor) { monthGrid(anchor) }
        Column(
            Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(start = f, top = 12.dp, end = f),
        ) {
            // The hair-coloured background shows through the 1dp gaps and padding between cells,
            // drawing the grid lines.
            Column(
                Modifier.fillMaxWidth()
                    .background(ink.hair)
                    .border(1.dp, ink.hair)
                    .padding(1.dp),
                verticalArrangement = Arrangement.spacedBy(1.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                    wdNames.forEach { name ->
                        Text(
                            name,
                            Modifier.weight(1f)
                                .background(ink.surface)
                                .padding(horizontal = if (wide) 10.dp else 0.dp, vertical = 8.dp),
                            style = Today.type.meta.copy(fontSize = 12.sp),
                            color = ink.ink3,
                            textAlign = if (wide) null else TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
                // Each run of seven dates becomes one row; a final run of fewer than seven would
                // make a shorter row.
                weeks.chunked(7).forEach { week ->
                    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(1.dp)) {
                        week.forEach { day ->
                            val dayTasks = span.tasks.filter { it.day == day }
                            // Dates whose month differs from anchor's month are drawn dimmed.
                            MonthCell(day, dayTasks, inMonth = day.month == anchor.month, isToday = day == today, wide = wide, onClick = { onOpenDay(day) }, modifier = Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
            }
            Spacer(Modifier.height(140.dp))
        }
    }
}

/**
 * Draws one day cell with its day number, plus a summary of the day's tasks that depends on wide.
 */
@Composable
private fun MonthCell(
    date: LocalDate,
    list: List<Task>,
    inMonth: Boolean,
    isToday: Boolean,
    wide: Boolean,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val ink = Today.colors
    val res = LocalContext.current.resources
    val cellDesc = stringResource(R.string.day_cell_aria, dayTitle(res, date), list.size)
    // clearAndSetSemantics replaces the children's semantics, so screen readers hear only the day
    // title and the task count.
    Column(
        modifier
            .background(if (inMonth) ink.surface else lerp(ink.surface, ink.bg, 0.45f))
            .heightIn(min = if (wide) 104.dp else 58.dp)
            .clearAndSetSemantics { this.contentDescription = cellDesc }
            .pressClick(onClick = onClick)
            .padding(horizontal = if (wide) 10.dp else 2.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(if (wide) 2.dp else 5.dp),
        horizontalAlignment = if (wide) Alignment.Start else Alignment.CenterHorizontally,
    ) {
        val num = date.dayOfMonth.toString()
        // Today's number is drawn inverted, as surface-coloured text on an ink block.
        if (isToday) {
            Text(
                num,
                Modifier.background(ink.ink).padding(horizontal = 6.dp),
                style = Today.type.body.copy(fontFamily = Today.type.pageTitle.fontFamily),
                color = ink.surface,
            )
        } else {
            Text(
                num,
                style = Today.type.body.copy(fontFamily = Today.type.pageTitle.fontFamily),
                color = if (inMonth) ink.ink else ink.ink3,
            )
        }
        if (wide) {
            // Shows at most three titles; five tasks, for example, show three titles and then the
            // "more" text with 5 - 3 = 2.
            list.take(3).forEach { t ->
                Text(
                    t.title,
                    style = Today.type.meta,
                    color = if (t.isDone) ink.ink3 else ink.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            if (list.size > 3) {
                Text(stringResource(R.string.more_n, list.size - 3), style = Today.type.meta.copy(fontSize = 12.sp), color = ink.ink3)
            }
        } else if (list.isNotEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
                list.take(3).forEach { t ->
                    Box(Modifier.size(5.dp).background(if (t.isDone) ink.mute else ink.ink))
                }
                if (list.size > 3) {
                    Text("+", style = Today.type.tab.copy(fontSize = 9.sp, lineHeight = 9.sp), color = ink.ink3)
                }
            }
        }
    }
}

/**
 * Mixes each channel linearly and forces full opacity. For example, red 1.0 toward 0.9 at t = 0.45
 * gives 1.0 + (0.9 - 1.0) × 0.45 = 0.955.
 */
private fun lerp(a: Color, b: Color, t: Float): Color = Color(
    red = a.red + (b.red - a.red) * t,
    green = a.green + (b.green - a.green) * t,
    blue = a.blue + (b.blue - a.blue) * t,
    alpha = 1f,
)

/** Side gutter on wide screens: half the width beyond 1680dp, at least 12dp. */
fun wideGutter(width: Dp): Dp = maxOf(12.dp, (width - 1680.dp) / 2)
