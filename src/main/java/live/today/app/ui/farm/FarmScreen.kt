/*
 * Draws one day of the farm: a header that steps between days, a note when data is stale, a
 * six-by-eight grid of half-hour cells, the day's totals, its gaps and a sortable task list.
 * FarmScreen picks the loaded day that matches the shown date and works out which cell is now. It
 * then hands the day to Field, Totals and TaskLine. Taps go back out only as callbacks: a blank
 * cell sends FillAsk with that cell's index, the gaps action sends it with null, and sort flips
 * ui.byTime through onSort. The screen keeps no state of its own beyond its scroll position.
 */
package live.today.app.ui.farm

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import live.today.app.R
import live.today.app.data.FarmCell
import live.today.app.data.FarmDay
import live.today.app.data.FarmTask
import live.today.app.ui.categoryName
import live.today.app.ui.clockTime
import live.today.app.ui.components.BoardHeading
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.NoteBar
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.ShareBar
import live.today.app.ui.components.ShareItems
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.pressClick
import live.today.app.ui.dayTitle
import live.today.app.ui.minutesText
import live.today.app.ui.secondsText
import live.today.app.ui.theme.Today

/**
 * The farm: one day as 48 half-hour cells (focus, rest, blank, still to come), where the day's
 * time went, and its tasks. A blank cell asks to fill that gap; the gaps heading asks for all of
 * them. [now] places the current cell on today.
 */
@Composable
fun FarmScreen(
    ui: FarmUi,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onToday: () -> Unit,
    onSort: (Boolean) -> Unit,
    now: Long,
    onFillSlot: (FillAsk) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    val res = LocalContext.current.resources
    // isToday hides the forward arrow and the back-to-today button, and it is the only case in
    // which a now cell is marked.
    val isToday = ui.date == ui.today
    Column(modifier.fillMaxSize().background(c.bg)) {
        PageHead(
            title = dayTitle(res, ui.date),
            subtitle = stringResource(R.string.farm_title),
            leading = { IconTap(TodayIcon.Left, stringResource(R.string.prev_day), onClick = onPrev) },
            // Forward stops at today.
            trailing = if (isToday) null else ({ IconTap(TodayIcon.Right, stringResource(R.string.next_day), onClick = onNext) }),
            actions = if (isToday) null else ({ LineButton(stringResource(R.string.back_to_today), onClick = onToday) }),
        )
        // When the last load failed, the note gives the time of the last good value if there is
        // one, or the stale_none text if not.
        if (ui.stat.failed) {
            val asOf = ui.stat.at
            NoteBar(
                if (ui.stat.value != null && asOf != null) stringResource(R.string.stale_at, clockTime(asOf))
                else stringResource(R.string.stale_none),
            )
        }
        // Only the loaded day that matches the shown date is drawn.
        val day = ui.stat.value?.takeIf { it.date == ui.date }
        // BoxWithConstraints supplies maxWidth for boardGutter's side padding.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = boardGutter(maxWidth)),
            ) {
                // Until a matching day is loaded, only the bottom spacer is drawn.
                if (day != null) {
                    // nowCell is the index of the current half hour. For example, 14:47 gives
                    // (14*60+47)/30 = 887/30 = 29. On other days it is -1, which matches no cell,
                    // so no cell gets the ink border.
                    val nowCell = if (isToday) {
                        val t = Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalTime()
                        (t.hour * 60 + t.minute) / 30
                    } else {
                        -1
                    }
                    // A tapped cell becomes FillAsk(date, index), with the date taken from the
                    // loaded day, which here equals ui.date.
                    Field(day, nowCell, Modifier.padding(top = 14.dp)) { slot -> onFillSlot(FillAsk(day.date, slot)) }
                    Totals(day)
                    // Gaps come only from coverage; without coverage the list is empty and the
                    // gaps heading is left out.
                    val gaps = day.coverage?.gaps.orEmpty()
                    if (gaps.isNotEmpty()) {
                        // The heading shows the gaps' minutes summed, so gaps of 30 and 90 show
                        // 120 through minutesText. Its action sends a FillAsk with a null slot.
                        BoardHeading(
                            stringResource(R.string.gaps_title),
                            minutesText(res, gaps.sumOf { it.minutes }),
                            actionLabel = stringResource(R.string.gap_pick_title),
                            onAction = { onFillSlot(FillAsk(day.date, null)) },
                        )
                    }
                    BoardHeading(
                        stringResource(R.string.per_task),
                        stringResource(if (ui.byTime) R.string.by_time else R.string.by_dur),
                        actionLabel = stringResource(R.string.sort),
                        onAction = { onSort(!ui.byTime) },
                    )
                    // By time sorts ascending on firstAt, a string, so the order is textual; by
                    // duration puts the longest first. Only top-level tasks are sorted here, and
                    // children keep their list order.
                    val tasks = if (ui.byTime) day.tasks.sortedBy { it.firstAt } else day.tasks.sortedByDescending { it.seconds }
                    if (tasks.isEmpty()) {
                        Text(
                            stringResource(R.string.farm_empty), Modifier.padding(start = 2.dp, top = 8.dp),
                            color = c.ink3, style = Today.type.body,
                        )
                    }
                    // Each top-level task starts at depth 0; TaskLine recurses into its children.
                    for (t in tasks) TaskLine(t, 0)
                }
                // The 140 dp spacer leaves room at the end of the scroll.
                Spacer(Modifier.height(140.dp))
            }
        }
    }
}

// Six rows of eight cells, four hours a row. Blank past cells can be tapped once coverage is known.
@Composable
private fun Field(day: FarmDay, nowCell: Int, modifier: Modifier, onSlot: (Int) -> Unit) {
    val c = Today.colors
    val label = stringResource(R.string.farm_field_aria)
    // Coverage cells take precedence over the day's own cells when coverage is present. Any index
    // past the list's end draws as FUTURE.
    val kinds = day.coverage?.cells?.map { it.kind } ?: day.cells
    Column(modifier.fillMaxWidth().semantics { contentDescription = label }, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (row in 0 until 6) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Row labels are hours: row 2 starts at 2*4 = 8, shown as 08.
                Text("%02d".format(row * 4), Modifier.width(24.dp), color = c.ink3, style = Today.type.meta)
                for (col in 0 until 8) {
                    // i runs from 0 to 47. Row 3, col 5 gives 3*8+5 = 29, the half hour from
                    // 14:30.
                    val i = row * 8 + col
                    val kind = kinds.getOrElse(i) { FarmCell.FUTURE }
                    // Imported focus draws in ink2 rather than ink; a cell with no coverage entry
                    // counts as not imported.
                    val imported = day.coverage?.cells?.getOrNull(i)?.imported == true
                    // Only NONE cells are tappable, and only when coverage exists. FOCUS, REST and
                    // FUTURE cells, and every cell without coverage, ignore taps.
                    val fillable = kind == FarmCell.NONE && day.coverage != null
                    // The border is ink on the now cell and hairline elsewhere; the click is added
                    // through then only when the cell is fillable.
                    Box(
                        Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .background(
                                when (kind) {
                                    FarmCell.FOCUS -> if (imported) c.ink2 else c.ink
                                    FarmCell.REST -> c.mute
                                    FarmCell.NONE -> c.well
                                    FarmCell.FUTURE -> c.surface
                                },
                            )
                            .border(1.dp, if (i == nowCell) c.ink else c.hair)
                            .then(if (fillable) Modifier.pressClick { onSlot(i) } else Modifier),
                    )
                }
            }
        }
    }
}

// Where the day went: the coverage shares when known, then focus and rest totals.
@Composable
private fun Totals(day: FarmDay) {
    val c = Today.colors
    val res = LocalContext.current.resources
    val cov = day.coverage
    Column(
        Modifier.padding(top = 14.dp).fillMaxWidth().background(c.surface).border(1.dp, c.hair)
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
    ) {
        // The coverage shares are skipped when coverage is null, while the focus and rest rows
        // below always show.
        if (cov != null) {
            Text(stringResource(R.string.farm_sub_cov), Modifier.padding(bottom = 8.dp), color = c.ink3, style = Today.type.meta)
            ShareBar(cov.shares, cov.importedWork, cov.importedRest)
            ShareItems(cov.shares, cov.importedWork, cov.importedRest, Modifier.padding(top = 12.dp, bottom = 8.dp))
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.farm_sub), Modifier.weight(1f), color = c.ink2, style = Today.type.meta)
            // totalSeconds sits under farm_sub and restSeconds under farm_sub_rest, both formatted
            // by secondsText.
            Text(secondsText(res, day.totalSeconds), color = c.ink, style = Today.type.meta)
        }
        Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(stringResource(R.string.farm_sub_rest), Modifier.weight(1f), color = c.ink2, style = Today.type.meta)
            Text(secondsText(res, day.restSeconds), color = c.ink, style = Today.type.meta)
        }
    }
}

// A task with its time, its children indented beneath it.
@Composable
private fun TaskLine(t: FarmTask, depth: Int) {
    val c = Today.colors
    val res = LocalContext.current.resources
    // mergeDescendants makes time, title, category and duration one node for screen readers. The
    // indent grows 20 dp per level, so depth 2 starts at 2 + 40 = 42 dp.
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}
            .padding(start = 2.dp + (depth * 20).dp, end = 2.dp, top = 10.dp, bottom = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(t.firstAt, Modifier.width(48.dp), color = c.ink3, style = Today.type.meta)
        Column(Modifier.weight(1f)) {
            // Long titles stay on one line and end in an ellipsis.
            Text(t.title, color = c.ink, style = Today.type.task, maxLines = 1, overflow = TextOverflow.Ellipsis)
            t.category?.let { Text(categoryName(res, it), color = c.ink3, style = Today.type.meta) }
        }
        Text(secondsText(res, t.seconds), Modifier.padding(start = 12.dp), color = c.ink, style = Today.type.meta)
    }
    // The divider follows each top-level row, drawn before its children; child rows draw none.
    if (depth == 0) Box(Modifier.fillMaxWidth().height(1.dp).background(c.hair))
    // Children recurse one level deeper, in their list order.
    for (child in t.children) TaskLine(child, depth + 1)
}
