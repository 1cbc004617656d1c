package live.today.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import live.today.app.R
import live.today.app.core.monthGrid
import live.today.app.ui.dayTitle
import live.today.app.ui.monthTitle
import live.today.app.ui.weekday
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

@Composable
fun MonthGrid(
    month: LocalDate,
    today: LocalDate,
    selectedDay: LocalDate?,
    parentFocus: FocusRequester?,
    onMonth: (LocalDate) -> Unit,
    onDay: (LocalDate) -> Unit,
) {
    val c = Today.colors
    val locale = LocalContext.current.resources
    val kbd = keyboardMode()

    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        NavSquare(TodayIcon.Left, stringResource(R.string.det_prev_month)) { onMonth(month.minusMonths(1)) }
        Text(
            monthTitle(locale, month),
            modifier = Modifier.weight(1f),
            color = c.ink,
            style = Today.type.panelTitle.copy(fontSize = 15.sp),
            textAlign = TextAlign.Center,
        )
        NavSquare(TodayIcon.Right, stringResource(R.string.det_next_month)) { onMonth(month.plusMonths(1)) }
    }

    val weekdays = stringArrayResource(R.array.wd_letter)
    // The weekday letters are hidden from accessibility because each day's label already speaks
    // its weekday.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 2.dp)
            .clearAndSetSemantics {},
    ) {
        weekdays.forEach { d ->
            Text(d, modifier = Modifier.weight(1f), style = Today.type.tab, color = c.ink3, textAlign = TextAlign.Center)
        }
    }

    val cells = monthGrid(month)
    // Keyed on month, so each shown month gets a fresh Roving and focus state does not carry over
    // between months.
    val rovingItems = remember(month) { Roving() }

    // Focus starts on the selected day, else on today, else on the first day of the shown month.
    val target = cells.indexOf(selectedDay).takeIf { it >= 0 }
        ?: cells.indexOf(today).takeIf { it >= 0 }
        ?: cells.indexOfFirst { it.month == month.month }

    // The cell index that draws the focus outline below.
    val active = rovingItems.at(target)

    Column(Modifier
        .fillMaxWidth()
        .selectableGroup()
        .roving(rovingItems, target, cells.size, 7, parentFocus) { onDay(cells[it]) },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // Rows of 7 and index = rowIdx * 7 + colIdx must stay in step with the 7 columns passed to
        // roving, or the outlined cell and the day picked by keyboard would differ.
        cells.chunked(7).forEachIndexed { rowIdx, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                row.forEachIndexed { colIdx, d ->
                    val index = rowIdx * 7 + colIdx
                    val isSelected = d == selectedDay
                    // Leading and trailing days from neighbouring months are dimmed but still call
                    // onDay with their own date.
                    val isOther = d.month != month.month
                    // A selected day inverts to surface text on an ink background; selection wins
                    // over the dimmed colour.
                    val fg = if (isSelected) c.surface else if (isOther) c.ink3 else c.ink
                    Box(
                        Modifier
                            .weight(1f)
                            .height(42.dp)
                            .noTabStop()
                            .drawWithContent {
                                drawContent()
                                // The outline is drawn after the content so it sits on top, and
                                // only in keyboard mode, only while the group holds focus, and
                                // only on the active cell.
                                if (kbd && rovingItems.focused && active == index) focusOutline(c.ink)
                            }
                            .then(if (isSelected) Modifier.background(c.ink) else Modifier)
                            .semantics { selected = isSelected }
                            .pressClick(dayTitle(locale, d) + " " + weekday(locale, d), role = Role.RadioButton) {
                                onDay(d)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The underline marks today whether or not it is selected.
                        Text(d.dayOfMonth.toString(), style = Today.type.task.copy(fontSize = 15.sp), color = fg, textDecoration = if (d == today) TextDecoration.Underline else null)
                    }
                }
            }
        }
    }
}
