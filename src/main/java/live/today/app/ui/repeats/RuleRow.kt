package live.today.app.ui.repeats

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.RepeatRule
import live.today.app.data.TaskStatus
import live.today.app.ui.components.Icon
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today
import live.today.app.ui.today.RowActions
import live.today.app.ui.today.RuleSteps

/** How day [i] (Monday = 0) of the rule's week stands. */
internal fun cellOf(rule: RepeatRule, i: Int): RepeatCell {
    val date = rule.weekStart.plusDays(i.toLong())
    return when {
        i !in rule.days -> RepeatCell.OFF
        rule.week[date] == TaskStatus.DONE -> RepeatCell.DONE
        date.isBefore(rule.today) -> RepeatCell.MISS
        else -> RepeatCell.TODO
    }
}

/**
 * One rule: its title (which opens it) and how often it runs, a stop button, then this week as
 * seven day cells that switch the day on or off. With steps it can fold open to show them.
 */
@Composable
internal fun RuleRow(
    rule: RepeatRule,
    expanded: Boolean,
    onHeadTap: () -> Unit,
    onStepToggle: (Int) -> Unit,
    onStop: () -> Unit,
    onOpen: () -> Unit = {},
    stepActions: RowActions = RowActions(),
) {
    val c = Today.colors
    val res = LocalContext.current.resources
    val letters = res.getStringArray(R.array.wd_letter)
    val names = res.getStringArray(R.array.wd_name)
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).background(c.surface).border(1.dp, c.hair)) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(start = 14.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f).pressClick(onClick = onOpen).padding(vertical = 8.dp)) {
                Text(rule.title, color = c.ink, style = Today.type.task, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Text(
                    listOfNotNull(pluralStringResource(R.plurals.rep_sub, rule.days.size, rule.days.size), rule.time).joinToString(" · "),
                    color = c.ink3, style = Today.type.meta,
                )
            }
            if (rule.steps.isNotEmpty()) {
                IconTap(
                    if (expanded) TodayIcon.Up else TodayIcon.Down,
                    stringResource(if (expanded) R.string.act_collapse else R.string.act_expand),
                    tint = c.ink2, onClick = onHeadTap,
                )
            }
            Box(
                Modifier.heightIn(min = 44.dp).pressClick(stringResource(R.string.rep_stop_aria), onClick = onStop)
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    stringResource(R.string.rep_stop),
                    Modifier.border(1.dp, c.hair2).padding(horizontal = 12.dp, vertical = 6.dp).clearAndSetSemantics {},
                    color = c.ink, style = Today.type.meta,
                )
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (i in 0 until 7) {
                val cell = cellOf(rule, i)
                val state = stringResource(
                    when (cell) {
                        RepeatCell.DONE -> R.string.rep_st_done
                        RepeatCell.MISS -> R.string.rep_st_miss
                        RepeatCell.TODO -> R.string.rep_st_todo
                        RepeatCell.OFF -> R.string.rep_st_off
                    },
                )
                Box(
                    Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .background(
                            when (cell) {
                                RepeatCell.DONE -> c.ink
                                RepeatCell.MISS -> c.well
                                RepeatCell.TODO -> c.surface
                                RepeatCell.OFF -> c.bg
                            },
                        )
                        .border(1.dp, if (cell == RepeatCell.OFF) c.hair else c.ink2)
                        .semantics { contentDescription = "${names[i]} $state" }
                        .pressClick(role = Role.Checkbox) { onStepToggle(i) },
                    contentAlignment = Alignment.Center,
                ) {
                    if (cell == RepeatCell.DONE) {
                        Icon(TodayIcon.Check, tint = c.surface, size = 16.dp)
                    } else {
                        Text(
                            letters[i], Modifier.clearAndSetSemantics {},
                            color = if (cell == RepeatCell.OFF) c.ink3 else c.ink, style = Today.type.meta,
                        )
                    }
                }
            }
        }
        if (expanded) {
            Box(Modifier.padding(start = 4.dp, end = 4.dp, bottom = 8.dp)) { RuleSteps(rule.steps, stepActions) }
        }
    }
}
