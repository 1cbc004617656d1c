@file:JvmName("DetailPanelsKt")

package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlin.ranges.coerceAtLeast
import live.today.app.R
import live.today.app.core.weekDays
import live.today.app.data.Task
import live.today.app.ui.dayTitle
import live.today.app.ui.weekday
import live.today.app.ui.components.Icon
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.theme.Today

@Composable
fun DatePanel(
    task: Task,
    today: LocalDate,
    first: FocusRequester,
    onDay: (LocalDate?) -> Unit,
) {
    val color = Today.colors
    val resources = LocalContext.current.resources
    val keyboard = keyboardMode()
    val day = task.day
    val tomorrow = today.plusDays(1)
    // True only for a set day that is neither today nor tomorrow; null counts as not set.
    val otherDay = day != null && day != today && day != tomorrow
    // Starts expanded only for a set day outside this week. The remember has no key, so later
    // changes to task.day keep the user's toggle.
    var expand by remember { mutableStateOf(otherDay && !day!!.inWeekOf(today)) }
    var month by remember { mutableStateOf((day ?: today).withDayOfMonth(1)) }
    // Which section takes the initial focus: 0 quick days, 1 this week, 2 month grid.
    val owner = if (otherDay) when {
        // A day inside this week gives focus to the week strip even when the grid is open.
        day!!.inWeekOf(today) -> 1
        expand -> 2
        else -> 0
    } else 0
    val quick = listOf(today, tomorrow)
    val quickStrip = remember { Roving() }
    // indexOf gives -1 for a null day or any other date, so the strip's home cell falls back to 0,
    // Today.
    val quickHere = quick.indexOf(day).coerceAtLeast(0)
    val quickCell = quickStrip.at(quickHere)
    Row(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                quickStrip, quickHere,
                columns = quick.size, count = quick.size,
                first = if (owner == 0) first else null,
                onActivate = { onDay(quick[it]) },
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        quick.forEachIndexed { i, date ->
            val word = stringResource(if (i == 0) R.string.qa_today else R.string.qa_tomorrow)
            val detail = "${weekday(resources, date)} ${monthDay(resources, date)}"
            Cell(
                selected = day == date,
                current = keyboard && quickStrip.focused && quickCell == i,
                modifier = Modifier.weight(1f).height(56.dp),
                label = "$word, $detail",
                onClick = { onDay(date) },
            ) { inner ->
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    Text(word, style = Today.type.taskSmall, color = inner)
                    Text(detail, style = Today.type.mono, color = inner)
                }
            }
        }
    }

    PanelLabel(stringResource(R.string.det_this_week))
    val week = weekDays(today)
    val weekLetters = stringArrayResource(R.array.wd_letter)
    val weekStrip = remember { Roving() }
    // When day is null or outside this week, the week strip's home cell is today's cell.
    val weekHere = week.indexOf(day).takeIf { it >= 0 } ?: week.indexOf(today)
    val weekCell = weekStrip.at(weekHere)
    Row(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                weekStrip, weekHere,
                columns = 7, count = 7,
                first = if (owner == 1) first else null,
                onActivate = { onDay(week[it]) },
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        week.forEachIndexed { i, date ->
            val selected = day == date
            val week2 = weekday(resources, date)
            val number = dayTitle(resources, date)
            // The today mark is added to the spoken label only; the visual cue is the top bar.
            val weekMark = if (date == today) ", ${stringResource(R.string.qa_today)}" else ""
            Cell(
                selected = selected,
                current = keyboard && weekStrip.focused && weekCell == i,
                modifier = Modifier.weight(1f).height(52.dp),
                label = "$week2 $number$weekMark",
                onClick = { onDay(date) },
            ) { inner ->
                // Today gets a thin bar along the top edge of its cell.
                if (date == today) {
                    Box(
                        Modifier.matchParentSize().drawBehind {
                            drawRect(
                                color = if (selected) color.surface else color.ink,
                                size = size.copy(height = 2.dp.toPx()),
                            )
                        }
                    )
                }
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        weekLetters[i],
                        style = Today.type.tab,
                        color = if (selected) inner else color.ink3,
                    )
                    Text(
                        "${date.dayOfMonth}",
                        style = Today.type.task,
                        color = if (selected || !date.isBefore(today)) inner else color.ink3,
                    )
                }
            }
        }
    }

    // The date is spelled out on the row only when it can't be seen as a selected week cell. An
    // other day inside this week is already marked there.
    val otherLabel = if (otherDay && !day!!.inWeekOf(today)) {
        " · ${dateChipLabel(resources, day, today)}"
    } else ""
    // Gives the toggle row an expanded or collapsed state for accessibility services.
    val stateWord = stringResource(if (expand) R.string.det_expanded else R.string.det_collapsed)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp)
            .focusRing()
            .heightIn(min = 44.dp)
            .semantics { stateDescription = stateWord }
            .pressClick { expand = !expand }
            .padding(horizontal = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Text(
            stringResource(R.string.det_other_day) + otherLabel,
            Modifier.weight(1f),
            style = Today.type.body,
            color = color.ink2,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        // The chevron turns 180 degrees while the grid is open.
        Icon(TodayIcon.Down, Modifier.rotate(if (expand) 180f else 0f), color.ink2, 16.dp)
    }
    if (expand) {
        // onPick only changes which month is shown; picking a date goes through onDay.
        MonthGrid(
            month = month,
            today = today,
            selected = day,
            first = if (owner == 2) first else null,
            onPick = { month = it },
            onDay = onDay,
        )
    }

    // Hidden when no day is set. With a parentId the text reads as follow instead of clear, but
    // both send null.
    if (day != null) {
        Foot {
            TextAction(
                stringResource(
                    if (task.parentId == null) R.string.det_date_clear
                    else R.string.det_follow,
                ),
            ) { onDay(null) }
        }
    }
}
