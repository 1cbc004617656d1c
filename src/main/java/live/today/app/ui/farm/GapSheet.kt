package live.today.app.ui.farm

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.FarmDay
import live.today.app.data.Gap
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.Chip
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.TextBox
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.dayTitle
import live.today.app.ui.minutesText
import live.today.app.ui.prompts.PickRow
import live.today.app.ui.theme.Today

/**
 * The gaps of [day] to fill. Each open gap offers the tasks either side of it, rest, or a pick;
 * a filled one shows its label and can be cleared. [marks] is the map [labelOf] reads.
 * [whole] is the whole blank run when only one cell of it is shown.
 */
@Composable
fun GapSheet(
    day: FarmDay,
    gaps: List<Gap>,
    marks: Map<String, String>,
    labelOf: (Gap) -> String?,
    cb: GapCallbacks,
    onClose: () -> Unit,
    whole: Gap?,
) {
    val c = Today.colors
    val res = LocalContext.current.resources
    BottomCard(stringResource(R.string.gaps_title) + " · " + dayTitle(res, day.date), onClose) {
        if (gaps.isEmpty()) {
            Text(stringResource(R.string.gap_empty), Modifier.padding(vertical = 14.dp), color = c.ink3, style = Today.type.body)
        }
        Column(Modifier.fillMaxWidth().heightIn(max = 440.dp).verticalScroll(rememberScrollState())) {
            gaps.forEachIndexed { i, g ->
                if (i > 0) Hairline(color = c.hair)
                GapRow(g, labelOf(g), cb)
            }
            whole?.let { w ->
                Hairline(color = c.hair)
                Text(stringResource(R.string.gap_whole), Modifier.padding(top = 12.dp), color = c.ink3, style = Today.type.meta)
                GapRow(w, labelOf(w), cb)
            }
        }
        // Rest for all only pays off with more than one gap still open.
        if (gaps.count { labelOf(it) == null } > 1) {
            LineButton(stringResource(R.string.gap_rest_all), Modifier.fillMaxWidth().padding(top = 12.dp), onClick = cb.onFillAll)
        }
    }
}

// One gap: its range and length, what the phone and computer saw, then either its mark or the fill choices.
@Composable
private fun GapRow(g: Gap, mark: String?, cb: GapCallbacks) {
    val c = Today.colors
    val res = LocalContext.current.resources
    val restLabel = stringResource(R.string.gap_rest)
    Column(Modifier.fillMaxWidth().padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("${g.start}–${g.end}", Modifier.weight(1f), color = c.ink, style = Today.type.task)
            Text(minutesText(res, g.minutes), color = c.ink2, style = Today.type.meta)
        }
        val hints = buildList {
            g.phoneMinutes?.takeIf { it > 0 }?.let { add(stringResource(R.string.gap_hint_phone) + " " + minutesText(res, it)) }
            g.computerMinutes?.takeIf { it > 0 }?.let { add(stringResource(R.string.gap_hint_computer) + " " + minutesText(res, it)) }
            if (g.topApps.isNotEmpty()) {
                add(stringResource(R.string.gap_hint_phone_apps) + " " + g.topApps.joinToString(", ") { (app, m) -> "$app " + minutesText(res, m) })
            }
        }
        Text(
            if (hints.isEmpty()) stringResource(R.string.gap_hint_none) else hints.joinToString(" · "),
            Modifier.padding(top = 2.dp), color = c.ink3, style = Today.type.meta,
        )
        if (mark != null) {
            Row(Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    listOf(stringResource(R.string.gap_filled), mark).filter { it.isNotBlank() }.joinToString(" · "),
                    Modifier.weight(1f), color = c.ink2, style = Today.type.meta,
                )
                IconTap(TodayIcon.Close, stringResource(R.string.close), tint = c.ink2) { cb.onClear(g) }
            }
        } else {
            // The tasks either side: the gap joins them.
            if (g.around.isNotEmpty()) {
                Row(
                    Modifier.padding(top = 8.dp).horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    for (ref in g.around) {
                        Chip(stringResource(R.string.gap_join) + " · " + ref.title, false) {
                            cb.onFill(g, Fill.OnTask(ref.id, ref.title), ref.title)
                        }
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                LineButton(restLabel, Modifier.weight(1f)) { cb.onFill(g, Fill.Rest, restLabel) }
                LineButton(stringResource(R.string.gap_other), Modifier.weight(1f)) { cb.onPick(g) }
            }
        }
    }
}

/** Picks what filled [gap]: a few typed words, or one of the day's tasks from [rows] (null while they load). */
@Composable
fun GapPickSheet(
    gap: Gap,
    rows: List<PickRow>?,
    onSay: (String) -> Unit,
    onRow: (PickRow) -> Unit,
    onClose: () -> Unit,
) {
    val c = Today.colors
    var text by rememberSaveable(gap.startMs, gap.endMs) { mutableStateOf("") }
    BottomCard(stringResource(R.string.gap_pick_title), onClose) {
        Text("${gap.start}–${gap.end}", color = c.ink3, style = Today.type.meta)
        Row(Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            TextBox(text, { text = it }, stringResource(R.string.gap_pick_ph), Modifier.weight(1f), onDone = { onSay(text) })
            InkButton(stringResource(R.string.gap_pick_save), Modifier.padding(start = 8.dp), enabled = text.isNotBlank()) { onSay(text) }
        }
        if (!rows.isNullOrEmpty()) {
            Text(stringResource(R.string.gap_pick_or), Modifier.padding(top = 12.dp, bottom = 4.dp), color = c.ink3, style = Today.type.meta)
            Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                rows.forEachIndexed { i, row ->
                    Row(
                        Modifier.fillMaxWidth().heightIn(min = 52.dp).pressClick { onRow(row) },
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            row.title, Modifier.weight(1f).padding(vertical = 8.dp), color = c.ink, style = Today.type.task,
                            maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                        row.meta?.let { Text(it, Modifier.padding(start = 12.dp), color = c.ink3, style = Today.type.meta) }
                    }
                    if (i < rows.lastIndex) Hairline(color = c.hair)
                }
            }
        }
    }
}
