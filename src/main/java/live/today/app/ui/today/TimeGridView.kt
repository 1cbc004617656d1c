package live.today.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import java.time.LocalDate
import java.time.LocalTime
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.core.TimeGridLayout
import live.today.app.data.Live
import live.today.app.data.Task
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.StartSquare
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today
import live.today.app.ui.weekday

// The time grid: a day head per column, a tray of the untimed tasks (dropping a block there
// clears its time), then the 24 hours with the timed blocks. One dp is one minute.

@Composable
fun TimeGridView(
    dates: List<LocalDate>,
    spanTasks: List<Task>,
    today: LocalDate,
    mainDate: LocalDate,
    live: Live?,
    background: List<Live>,
    dense: Boolean,
    onOpenDay: (LocalDate) -> Unit,
    onOpen: ((Task) -> Unit)?,
    onSquare: (Task) -> Unit,
    onLongStart: ((Task) -> Unit)?,
    onSchedule: (Task, LocalDate, String?) -> Unit,
    onResize: (Task, Int) -> Unit,
    onQuickCreateAt: suspend (String, LocalDate, String?, Int) -> String?,
    modifier: Modifier = Modifier,
) {
    val d = Today.colors
    val res = LocalContext.current.resources
    val density = LocalDensity.current
    // Gestures read these when they end, so a drop uses the dates and callbacks shown then.
    val latestDates = rememberUpdatedState(dates)
    val latestOnSchedule = rememberUpdatedState(onSchedule)
    val latestOnResize = rememberUpdatedState(onResize)
    val dragMove = remember { mutableStateOf<DragMoveState?>(null) }
    val resizingTaskId = remember { mutableStateOf<String?>(null) }
    val resizePreviewMin = remember { mutableIntStateOf(0) }
    val trayRect = remember { mutableStateOf<Rect?>(null) }
    val gridBodyRect = remember { mutableStateOf<Rect?>(null) }
    // Read only by the drag gestures, so it is a plain map rather than state.
    val colRects = remember { HashMap<LocalDate, Rect>() }
    val createSlot = remember { mutableStateOf<QuickCreateSlot?>(null) }
    val vScroll = rememberScrollState()
    val hScroll = rememberScrollState()
    val didAutoScrollV = remember { mutableStateOf(false) }
    val didAutoScrollH = remember(dates) { mutableStateOf(false) }

    BoxWithConstraints(modifier.fillMaxSize()) {
        val axisW = if (dense) 36.dp else 44.dp
        // Columns share the width; below the minimum (not when dense) the grid scrolls sideways.
        val fit = (maxWidth - axisW) / dates.size.coerceAtLeast(1)
        val colW = if (dense) fit else maxOf(fit, 96.dp)
        val bodyH = maxHeight
        // Opens near the current time once, and sideways on the main date once per span.
        LaunchedEffect(vScroll.maxValue > 0) {
            if (didAutoScrollV.value || vScroll.maxValue <= 0) return@LaunchedEffect
            val now = LocalTime.now()
            val top = TimeGridLayout.initialScrollTop(now.hour * 60 + now.minute, bodyH.value.toInt())
            autoScrollVertical(vScroll, with(density) { top.dp.roundToPx() }, didAutoScrollV)
        }
        LaunchedEffect(dates, hScroll.maxValue > 0) {
            if (didAutoScrollH.value || hScroll.maxValue <= 0) return@LaunchedEffect
            val left = with(density) {
                TimeGridLayout.initialScrollLeft(
                    dates.indexOf(mainDate).coerceAtLeast(0), dates.size,
                    colW.roundToPx(), maxWidth.roundToPx(), axisW.roundToPx(),
                )
            }
            autoScrollHorizontal(hScroll, left, didAutoScrollH)
        }
        Box(Modifier.fillMaxSize().horizontalScroll(hScroll)) {
            Column(Modifier.width(axisW + colW * dates.size).fillMaxHeight()) {
                // Day heads: tapping one opens that day in the list.
                Row(Modifier.fillMaxWidth().background(d.surface)) {
                    Box(Modifier.width(axisW))
                    dates.forEach { date ->
                        val isToday = date == today
                        Column(
                            Modifier.width(colW).pressClick(onClick = { onOpenDay(date) }).padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(weekday(res, date), style = Today.type.meta.copy(fontSize = 12.sp), color = d.ink3, maxLines = 1)
                            Text(
                                date.dayOfMonth.toString(),
                                Modifier.then(if (isToday) Modifier.background(d.ink) else Modifier).padding(horizontal = 6.dp),
                                style = Today.type.body.copy(fontFamily = Today.type.pageTitle.fontFamily),
                                color = if (isToday) d.surface else d.ink,
                            )
                        }
                    }
                }
                // The tray: each day's untimed tasks.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 32.dp)
                        .background(d.surface)
                        .drawBehind { drawLine(d.hair2, Offset(0f, size.height), Offset(size.width, size.height), 1.dp.toPx()) }
                        .onGloballyPositioned { trayRect.value = it.boundsInRoot() },
                ) {
                    Box(Modifier.width(axisW))
                    dates.forEach { date ->
                        Column(Modifier.width(colW).padding(horizontal = 2.dp, vertical = 2.dp)) {
                            spanTasks.filter { it.day == date && TimeGridLayout.parseHm(it.time) == null }.forEach { t ->
                                TrayTask(t, live, background, onOpen, onSquare)
                            }
                        }
                    }
                }
                // The hours.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .onGloballyPositioned { gridBodyRect.value = it.boundsInRoot() }
                        .verticalScroll(vScroll),
                ) {
                    Row {
                        Column(Modifier.width(axisW)) {
                            TimeGridLayout.HOURS.forEach { h ->
                                Text(
                                    TimeGridLayout.fmtHm(h * 60),
                                    Modifier.height(TimeGridLayout.HOUR_DP.dp).padding(start = 4.dp, top = 2.dp),
                                    style = Today.type.tab.copy(fontSize = 10.sp),
                                    color = d.ink3,
                                    maxLines = 1,
                                )
                            }
                        }
                        dates.forEach { date ->
                            val dayTasks = spanTasks.filter { it.day == date }
                            val blocks = remember(dayTasks) {
                                TimeGridLayout.layoutDayBlocks(
                                    dayTasks.mapNotNull { t ->
                                        TimeGridLayout.parseHm(t.time)?.let { start ->
                                            val end = start + TimeGridLayout.durationMinOf(t.pomodoros, t.scheduledDurationMinutes)
                                            TimeGridLayout.TimedItem(t.id, t, start, minOf(24 * 60, end))
                                        }
                                    },
                                )
                            }
                            BoxWithConstraints(
                                Modifier
                                    .width(colW)
                                    .height((24 * TimeGridLayout.HOUR_DP).dp)
                                    .drawBehind {
                                        // Hour lines and the column's left edge.
                                        for (h in 1 until 24) {
                                            val y = (h * TimeGridLayout.HOUR_DP).dp.toPx()
                                            drawLine(d.hair, Offset(0f, y), Offset(size.width, y), 1.dp.toPx())
                                        }
                                        drawLine(d.hair2, Offset(0f, 0f), Offset(0f, size.height), 1.dp.toPx())
                                    }
                                    // Unclipped, so a drop works out the minute from the column's top.
                                    .onGloballyPositioned { colRects[date] = Rect(it.positionInRoot(), it.size.toSize()) }
                                    .pointerInput(date) { tapCreateSlot(density, date, createSlot) },
                            ) {
                                TimeGridBlocks(
                                    blocks, d, live, background, date, latestDates, colRects, density,
                                    latestOnSchedule, onOpen, dragMove, resizingTaskId, resizePreviewMin,
                                    trayRect, gridBodyRect, latestOnResize, onSquare, onLongStart,
                                )
                                createSlot.value?.takeIf { it.day == date }?.let { slot ->
                                    QuickCreateBox(
                                        slot, onQuickCreateAt, createSlot,
                                        Modifier.offset(y = slot.startMin.dp).zIndex(6f),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

// One untimed task in the tray: its square and title; tapping the title opens it.
@Composable
private fun TrayTask(t: Task, live: Live?, background: List<Live>, onOpen: ((Task) -> Unit)?, onSquare: (Task) -> Unit) {
    val d = Today.colors
    Row(
        Modifier.fillMaxWidth().then(if (onOpen != null) Modifier.pressClick(onClick = { onOpen(t) }) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StartSquare(squareStateOf(t, live, background), t.title, onTap = { onSquare(t) })
        Text(
            t.title,
            style = Today.type.tab,
            color = if (t.isDone) d.ink3 else d.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

// The title field of a tapped slot; the task is made with the default length and the field
// closes once it exists.
@Composable
private fun QuickCreateBox(
    slot: QuickCreateSlot,
    onQuickCreateAt: suspend (String, LocalDate, String?, Int) -> String?,
    createSlot: MutableState<QuickCreateSlot?>,
    modifier: Modifier,
) {
    val d = Today.colors
    val scope = rememberCoroutineScope()
    var title by remember(slot) { mutableStateOf("") }
    var saving by remember(slot) { mutableStateOf(false) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(slot) { focus.requestFocus() }
    val submit: () -> Unit = submit@{
        if (title.isBlank() || saving) return@submit
        saving = true
        scope.launch {
            try {
                quickCreateSlot(TimeGridLayout.POMO_MIN, slot, onQuickCreateAt, title, createSlot)
            } finally {
                saving = false
            }
        }
    }
    val placeholder = stringResource(R.string.qa_ph)
    Row(
        modifier
            .fillMaxWidth()
            .background(d.surface)
            .border(1.5.dp, d.accent)
            .padding(start = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(TimeGridLayout.fmtHm(slot.startMin), style = Today.type.tab.copy(fontSize = 10.sp), color = d.ink3)
        Box(Modifier.weight(1f).padding(horizontal = 6.dp), contentAlignment = Alignment.CenterStart) {
            if (title.isEmpty()) Text(placeholder, style = Today.type.meta, color = d.ink3, maxLines = 1)
            BasicTextField(
                title, { title = it },
                Modifier.fillMaxWidth().focusRequester(focus),
                textStyle = Today.type.meta.copy(color = d.ink),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { submit() }),
                singleLine = true,
                cursorBrush = SolidColor(d.ink),
            )
        }
        IconTap(TodayIcon.Close, stringResource(R.string.close), tint = d.ink3, onClick = { createSlot.value = null })
    }
}
