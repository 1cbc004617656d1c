package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.theme.Today

/** Repeat picker: the presets "Every day" and "Workdays", or the days ticked one by one. */
@Composable
fun RepeatPanel(
    task: Task,
    wide: Boolean,
    first: FocusRequester,
    onRepeat: (List<Int>) -> Unit,
    onDone: () -> Unit,
) {
    val res = LocalContext.current.resources
    val kbd = keyboardMode()
    // Sorting makes the list comparisons against EVERY_DAY and WORKDAYS below independent of the
    // order the days were stored in.
    val days = task.repeat.sorted()

    val rovingPresets = remember { Roving() }
    val presets = listOf(EVERY_DAY, WORKDAYS)
    // indexOf gives -1 when the days match neither preset (custom or none), so focus then starts
    // on the first row.
    val presetIndex = presets.indexOf(days).coerceAtLeast(0)
    val presetAt = rovingPresets.at(presetIndex)
    Column(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                rovingPresets,
                presetIndex,
                2,
                1,
                first,
            ) { onRepeat(presets[it]) },
        verticalArrangement = Arrangement.Top,
    ) {
        MenuRow(
            stringResource(R.string.rep_every),
            selected = kbd && rovingPresets.focused && presetAt == 0,
            checked = days == EVERY_DAY,
        ) {
            onRepeat(
                EVERY_DAY,
            )
        }
        MenuRow(
            stringResource(R.string.rep_workdays),
            selected = kbd && rovingPresets.focused && presetAt == 1,
            subtitle = stringResource(R.string.rep_workdays_sub),
            checked = days == WORKDAYS,
        ) {
            onRepeat(
                WORKDAYS,
            )
        }
    }

    PanelLabel(stringResource(R.string.det_rep_pick))
    val letters = stringArrayResource(R.array.wd_letter)
    val names = stringArrayResource(R.array.wd_name)
    val dayStart = remember { Roving() }
    // Keyboard focus starts on the earliest repeat day, or on day 0 when nothing repeats.
    val startDay = days.firstOrNull() ?: 0
    val startAt = dayStart.at(startDay)
    Row(
        Modifier.fillMaxWidth().roving(dayStart, startDay, 7, 7) { i ->
            val next =
                if (i in days) {
                    days - i
                } else {
                    (
                        days +
                            i
                    ).sorted()
                }
            // Unticking the only day would leave an empty list, which is dropped; stopping the
            // repeat goes through the foot action instead.
            if (next.isNotEmpty()) onRepeat(next)
        },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // letters and names are indexed 0..6 here, so both arrays need at least seven entries.
        for (i in 0..6) {
            val on = i in days
            Cell(
                on,
                kbd && dayStart.focused && startAt == i,
                Modifier
                    .weight(1f)
                    .height(46.dp),
                names[i],
                toggle = true,
                onClick = {
                    val next =
                        if (on) {
                            // This must match the keyboard toggle on the Row so that clicks and
                            // keys give the same result.
                            days -
                                i
                        } else {
                            (
                                days +
                                    i
                            ).sorted()
                        }
                    if (next.isNotEmpty()) onRepeat(next)
                },
            ) {
                Text(
                    letters[i],
                    style = Today.type.body.copy(fontSize = 15.sp),
                    color = it,
                )
            }
        }
    }

    // The wide layout has no summary line under the day cells.
    if (!wide) {
        Text(
            if (days.isEmpty()) {
                stringResource(R.string.det_no_rep)
            } else {
                repeatChipLabel(
                    res,
                    days,
                )
            },
            Modifier.padding(start = 2.dp, top = 10.dp),
            style = Today.type.body,
            color = Today.colors.ink2,
        )
    }

    // The foot is left out only when there is nothing to stop and no Done button.
    if (days.isNotEmpty() || wide) {
        Foot {
            if (days.isNotEmpty()) {
                val stop = stringResource(R.string.det_rep_stop)
                TextAction(stop) {
                    // Clears every day and then closes the panel.
                    onRepeat(emptyList())
                    onDone()
                }
            }
            Spacer(Modifier.weight(1f))
            // Done only appears on the wide layout.
            if (wide) TextAction(stringResource(R.string.det_done), primary = true, onClick = onDone)
        }
    }
}
