/*
 * Draws the weekly review screen in Compose from a ReviewUi state. From top to bottom it shows a
 * header with week arrows, a stale-data note when loading failed, four stat cells, the coverage
 * breakdown, one meter per category, three question blocks, next week's plan and a save row. The
 * screen keeps no text state of its own. Each edit goes up through onEdit as a whole new
 * ReviewText built with copy, and saving goes up through onSave. The week shown is ui.week when
 * set, else the weekStart of the loaded stats, else the current Monday for the plan title. The
 * private composables below draw the byline, stat cells, coverage panel and question blocks.
 */
package live.today.app.ui.review

import android.content.res.Resources
import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import live.today.app.R
import live.today.app.core.mondayOf
import live.today.app.data.ReviewText
import live.today.app.data.WeekCoverage
import live.today.app.ui.Links
import live.today.app.ui.categoryName
import live.today.app.ui.clockTime
import live.today.app.ui.dayTitle
import live.today.app.ui.linkedText
import live.today.app.ui.locale
import live.today.app.ui.minutesText
import live.today.app.ui.weekday
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.PageHead
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.boardGutter
import live.today.app.ui.components.DayShareRow
import live.today.app.ui.components.ShareBar
import live.today.app.ui.components.ShareItems
import live.today.app.ui.components.Meter
import live.today.app.ui.components.NoteBar
import live.today.app.ui.components.SectionTitle
import live.today.app.ui.components.TextBox
import live.today.app.ui.theme.Today

// The weekly review. A week's numbers at the top, where the time went, then three
// short questions and the coming week's plan. Hairline-ruled statistic cells, and a
// meter in place of bar charts.

private const val MAX_WEEKS_BACK = 104L

// Day title and clock time of a moment, in the device's zone.
private fun stampText(res: Resources, at: Long): String {
    // The moment is turned into a local date in the device's zone before titling, so a moment near
    // midnight can fall on a different day than in UTC.
    val date = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).toLocalDate()
    return dayTitle(res, date) + " " + clockTime(at)
}

// Who wrote or edited the review, and when. Nothing is shown when the line is empty.
@Composable
private fun ByLine(by: ReviewBy, modifier: Modifier = Modifier) {
    val colors = Today.colors
    val resources = LocalContext.current.resources
    // The when has no else branch, so Written and Edited cover every ReviewBy. A Written line
    // needs a timestamp. An Edited line always has two parts joined by a middle dot.
    val line = when (by) {
        is ReviewBy.Written -> {
            // Without a time the line stays empty, and ByLine draws nothing at all, not even the
            // AI tag.
            val stamp = by.at?.let { stampText(resources, it) }
            when {
                // Branch order matters: an AI review with a name wins over mine. An AI review with
                // no name falls through to the mine, other or unknown lines, even though the tag
                // still shows.
                stamp == null -> ""
                by.ai && by.who != null -> stringResource(R.string.rv_by_ai, by.who, stamp)
                by.mine -> stringResource(R.string.rv_by_you, stamp)
                by.who != null -> stringResource(R.string.rv_by_other, by.who, stamp)
                else -> stringResource(R.string.rv_by_unknown, stamp)
            }
        }
        is ReviewBy.Edited -> listOf(
            stringResource(R.string.rv_by_edit, by.draftBy),
            by.version?.let { stringResource(R.string.rv_by_version, it) } ?: stringResource(R.string.rv_by_unsaved),
        ).joinToString(" \u00b7 ")
    }
    // Returning before the Row keeps an empty byline from taking up its top padding.
    if (line.isEmpty()) return
    Row(
        modifier.fillMaxWidth().padding(start = 2.dp, top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only a Written review with ai set gets the tag; Edited lines never do.
        if ((by as? ReviewBy.Written)?.ai == true) {
            // The tag is cleared from semantics, so a screen reader hears only the line beside it.
            Text(
                stringResource(R.string.rv_ai_tag),
                Modifier.border(1.dp, colors.hair2).padding(horizontal = 4.dp, vertical = 1.dp).clearAndSetSemantics {},
                color = colors.ink2, style = Today.type.meta.copy(fontSize = 10.sp),
            )
            Spacer(Modifier.width(8.dp))
        }
        // The weight gives the line the rest of the row, so long names wrap instead of pushing the
        // tag off.
        Text(line, Modifier.weight(1f), color = colors.ink3, style = Today.type.meta)
    }
}

/**
 * Lays out the whole review for one week. The previous arrow always shows, while the next arrow
 * shows only when the week is not the current one. Both arrows report their step through onWeek.
 */
@Composable
fun ReviewScreen(
    ui: ReviewUi,
    onEdit: (ReviewText) -> Unit,
    onSave: () -> Unit,
    modifier: Modifier = Modifier,
    /** ±1 week, from the header arrows. */
    onWeek: (Int) -> Unit = {},
) {
    val colors = Today.colors
    val ctx = LocalContext.current
    val resources = ctx.resources
    // The loaded statistics, which may be null before anything has loaded or when loading failed
    // with no earlier result.
    val s = ui.stat.value
    // A local function rather than a value, so every caller reads ui.week first and falls back to
    // the stats' week start at the time of the call.
    fun week() = ui.week ?: s?.stats?.weekStart
    Column(
        modifier
            .fillMaxSize()
            .background(colors.bg),
    ) {
        // The title spans Monday to Sunday through plusDays(6), for example the 3rd to the 9th.
        // With no week known, it falls back to the plain review title.
        PageHead(
            title = week()?.let { stringResource(R.string.range_title, dayTitle(resources, it), dayTitle(resources, it.plusDays(6))) } ?: stringResource(R.string.rev_title),
            subtitle = stringResource(if (ui.isCurrent) R.string.rev_title else R.string.rev_week_other),
            // Forward stops at the current week.
            leading = { IconTap(TodayIcon.Left, stringResource(R.string.prev_week), onClick = { onWeek(-1) }) },
            trailing = if (ui.isCurrent) null else ({ IconTap(TodayIcon.Right, stringResource(R.string.next_week), onClick = { onWeek(1) }) }),
        )
        // One line saying how old the loaded numbers are.
        if (ui.stat.failed) {
            // After a failed load, the note shows the time of the data still on screen when there
            // is some. Otherwise it says there are no numbers at all.
            val stat = s
            val asOf = ui.stat.at
            NoteBar(
                if (stat != null && asOf != null) {
                    stringResource(R.string.stale_at, clockTime(asOf))
                } else {
                    stringResource(R.string.stale_none)
                },
            )
        }
        // The measured maxWidth drives both the cell layout below and the side gutter.
        BoxWithConstraints(Modifier.fillMaxSize()) {
            // At 600dp and wider the stat cells sit four to a row.
            val regular = maxWidth >= 600.dp
            // The whole screen scrolls as one.

            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = boardGutter(maxWidth)),
            ) {
                val numbers = s?.stats
                val coverage = numbers?.coverage
                val m = numbers?.pomodoros
                ui.by?.let { ByLine(it) }

                // The hero cell: auto-counted rest in rest mode, otherwise the logged share,
                // then pomodoros, then sessions.
                val hero: Cell
                // Rest mode takes precedence over the logged share. Adding 30 before the integer
                // division by 60 rounds to the nearest minute: 89 becomes 1, and 90 becomes 2.
                if (coverage != null && coverage.total.restMode) {
                    val minutes = ((coverage.total.restAuto + 30) / 60).toInt()
                    hero = Cell(minutesText(resources, minutes), stringResource(R.string.st_auto))
                } else if (coverage != null) {
                    val recorded = coverage.total.recorded
                    // The percent comes from coverage.total.percent applied to the recorded
                    // amount, shown with a trailing % sign.
                    hero = Cell("${coverage.total.percent(recorded)}%", stringResource(R.string.st_logged))
                } else if (m != null) {
                    hero = Cell("$m", stringResource(R.string.st_pomo))
                } else {
                    // With no stats at all, this last fallback shows 0 sessions.
                    hero = Cell("${numbers?.sessions ?: 0}", stringResource(R.string.st_sess))
                }
                // Sessions under the focus cell, with pomodoros when counted; only with coverage.
                val workSub = numbers?.let { n ->
                    coverage?.let {
                        // The sub line exists only when both numbers and coverage are present. The
                        // pomodoro count is added only when it is not null.
                        when (val pz = n.pomodoros) {
                            null -> stringResource(R.string.st_work_sub, n.sessions)
                            else -> stringResource(R.string.st_work_sub_pomo, n.sessions, pz)
                        }
                    }
                }
                // The hero cell always comes last, after done, focus and rest.
                val cells = listOf(
                    Cell("${numbers?.completed ?: 0}", stringResource(R.string.st_done)),
                    // Measured coverage minutes when present, else the recorded minutes.
                    Cell(
                        minutesText(resources, coverage?.total?.work?.let { ((it + 30) / 60).toInt() } ?: numbers?.focusedMinutes ?: 0),
                        stringResource(R.string.st_focus), workSub,
                    ),
                    Cell(
                        minutesText(resources, coverage?.total?.rest?.let { ((it + 30) / 60).toInt() } ?: numbers?.restMinutes ?: 0),
                        stringResource(R.string.st_rest),
                    ),
                    hero,
                )
                // Four cells in one row when wide, two by two otherwise.
                Column(Modifier.padding(top = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Four cells split into one row of four when wide, or two rows of two when
                    // narrow.
                    for (row in cells.chunked(if (regular) 4 else 2)) {
                        // A minimum intrinsic height, together with fillMaxHeight in each cell,
                        // keeps the cells in a row the same height when only one has a sub line.
                        Row(
                            Modifier.height(IntrinsicSize.Min),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Equal weights split the row width evenly between its cells.
                            for (c in row) StatCell(c.n, c.label, c.sub, Modifier.weight(1f).fillMaxHeight())
                        }
                    }
                }
                // The coverage panel appears only when coverage was measured.
                coverage?.let { WeekTime(it) }
                // Where the time went, as a plain accounting with a meter per category.
                SectionTitle(stringResource(R.string.where_time))
                val by = numbers?.byCategory ?: emptyList()
                // Each meter is scaled against the largest category, with a floor of 1 so all-zero
                // minutes never divide by zero. For example, 120 and 30 minutes give fills of 1.0
                // and 0.25.
                val mostT = by.maxOfOrNull { it.second }?.coerceAtLeast(1) ?: 1
                // The empty-time message appears only once numbers have loaded; before that the
                // section stays blank.
                if (numbers != null && by.isEmpty()) {
                    Text(
                        stringResource(R.string.rev_no_time),
                        Modifier.padding(start = 2.dp, bottom = 8.dp),
                        color = colors.ink3, style = Today.type.body,
                    )
                }
                // Rows come in the order of byCategory. Meter receives true only for the first
                // row.
                for ((i, entry) in by.withIndex()) {
                    val (c, t) = entry
                    // Merging descendants makes the category name and its minutes read as one
                    // item.
                    Column(
                        Modifier.fillMaxWidth()
                            .semantics(mergeDescendants = true) {}
                            .padding(start = 2.dp, end = 2.dp, top = 12.dp, bottom = 11.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                categoryName(resources, c), Modifier.weight(1f),
                                color = colors.ink, overflow = TextOverflow.Ellipsis, maxLines = 1, style = Today.type.task,
                            )
                            Text(
                                minutesText(resources, t),
                                color = colors.ink,
                                style = Today.type.body.copy(fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum"),
                            )
                        }
                        Meter(t.toFloat() / mostT, i == 0, Modifier.padding(top = 9.dp))
                    }
                    // A hairline under every row, including the last.
                    Box(Modifier.fillMaxWidth().height(1.dp).background(colors.hair))
                }

                Spacer(Modifier.height(14.dp))
                // Every Block callback copies this same snapshot, so changing one field keeps the
                // others as they are.
                val text = ui.text
                Block(stringResource(R.string.rv_big), stringResource(R.string.rv_big_hint), text.big) { onEdit(text.copy(big = it)) }
                Block(stringResource(R.string.rv_win), stringResource(R.string.rv_win_hint), text.wins) { onEdit(text.copy(wins = it)) }
                Block(stringResource(R.string.rv_ref), null, text.reflection) { onEdit(text.copy(reflection = it)) }

                // The plan is for the week after the shown one; with no week known, after the current one.
                Column(
                    Modifier.padding(bottom = 14.dp)
                        .fillMaxWidth()
                        .background(colors.surface)
                        .border(1.dp, colors.hair)
                        .padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 12.dp),
                ) {
                    // With no week known, LocalDate.now uses the device's zone, and mondayOf picks
                    // its week. The title then names the Monday seven days later.
                    val monday = week() ?: run { val t = LocalDate.now(); mondayOf(t) }
                    Text(
                        stringResource(R.string.rv_plan, dayTitle(resources, monday.plusDays(7))),
                        Modifier.semantics { heading() }.padding(bottom = 8.dp),
                        color = colors.ink, style = Today.type.panelTitle,
                    )
                    // Three plan rows are always drawn, however many items the stored plan has.
                    for (i in 0 until 3) {
                        Row(Modifier.padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("${i + 1}", Modifier.width(22.dp).clearAndSetSemantics {}, color = colors.ink3, style = Today.type.task.copy(fontFamily = Today.type.pageTitle.fontFamily))
                            // Each edit rebuilds a list of exactly three items and fills gaps with
                            // empty strings. Editing row 3 of the plan ["a"] gives ["a", "", v],
                            // and anything past three is dropped.
                            TextBox(text.plan.getOrElse(i) { "" }, { v -> onEdit(text.copy(plan = List(3) { k -> if (k == i) v else text.plan.getOrElse(k) { "" } })) }, stringResource(R.string.rv_plan_ph, i + 1))
                        }
                    }
                    // Last week's plan, as written: its first three items, numbered, with links.
                    s?.lastPlan.orEmpty().takeIf { it.isNotEmpty() }?.let {
                        val line = stringResource(R.string.rv_last_plan, it.take(3).mapIndexed { k, p -> "${k + 1} $p" }.joinToString("　"))
                        // Keyed on the finished line, so linkifying runs again only when the text
                        // changes.
                        val annotated = remember(line) { linkedText(Links.linkify(line)) }
                        Text(annotated, Modifier.padding(start = 2.dp, top = 8.dp), color = colors.ink3, style = Today.type.meta)
                    }
                }
                Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.rv_versions_note), Modifier.weight(1f).padding(start = 2.dp, end = 12.dp), color = colors.ink3, style = Today.type.meta)
                    // Saving is disabled once saved and while no stats are loaded. The label
                    // switches with ui.saved.
                    InkButton(stringResource(if (ui.saved) R.string.rv_saved else R.string.rv_save), enabled = !ui.saved && s != null, onClick = onSave)
                }
                // A large blank space ends the scroll area below the save row.
                Spacer(Modifier.height(140.dp))
            }
        }
    }
}

// One stat cell: a large number with its unit smaller, the label below it and an
// optional sub line. Hairline around, surface box.
@Composable
private fun StatCell(n: String, label: String, sub: String?, modifier: Modifier) {
    val colors = Today.colors
    Column(
        modifier.background(colors.surface).border(1.dp, colors.hair)
            // Label, value and sub read as one description.
            .clearAndSetSemantics {
                // Label, number and optional sub line are read in that order, for example "Logged
                // 75%" followed by the sub line when present.
                contentDescription = listOfNotNull(label, n, sub).joinToString(" ")
            }
            .padding(start = 16.dp, end = 12.dp, top = 14.dp, bottom = 12.dp),
    ) {
        // Digit runs render large; everything else (the unit) smaller in the body font.
        Text(
            buildAnnotatedString {
                // Splits the value into runs of digits and runs of other characters. "75%" gives
                // "75" in the large style and "%" in the smaller body span. Every match is
                // non-empty, so first() always has a character.
                for (tok in Regex("[0-9]+|[^0-9]+").findAll(n)) {
                    if (tok.value.first().isDigit()) append(tok.value) else {
                        withStyle(SpanStyle(fontSize = 13.sp, fontFamily = Today.type.body.fontFamily, letterSpacing = 0.sp)) {
                            append(tok.value)
                        }
                    }
                }
            },
            color = colors.ink, maxLines = 2, style = Today.type.clock.copy(fontSize = 26.sp, letterSpacing = (-0.3).sp, lineHeight = 30.sp),
        )
        // The label sits under the value in the muted meta style.
        Text(label, Modifier.padding(top = 4.dp), color = colors.ink3, style = Today.type.meta)
        sub?.let {
            // The optional sub line uses a smaller meta size.
            Text(it, Modifier.padding(top = 1.dp), color = colors.ink3, style = Today.type.meta.copy(fontSize = 11.5.sp))
        }
    }
}

// The week's coverage: the share bar, its named items, then one row per day.
@Composable
private fun WeekTime(coverage: WeekCoverage) {
    val colors = Today.colors
    val resources = LocalContext.current.resources
    SectionTitle(stringResource(R.string.cov_week_title))
    Column(
        Modifier.fillMaxWidth().background(colors.surface).border(1.dp, colors.hair)
            .padding(start = 12.dp, top = 12.dp, end = 12.dp, bottom = 10.dp),
    ) {
        // The bar and the items below receive the same three values, so the legend matches the
        // bar.
        ShareBar(coverage.total, coverage.importedWork, coverage.importedRest)
        ShareItems(coverage.total, coverage.importedWork, coverage.importedRest, Modifier.padding(top = 12.dp))
        Box(Modifier.padding(top = 12.dp, bottom = 4.dp).fillMaxWidth().height(1.dp).background(colors.hair))
        // Weekday first, then the date.
        val md = DateTimeFormatter.ofPattern(resources.getString(R.string.det_md_pattern), locale(resources))
        // The date formatter is built once per composition from a localized pattern resource and
        // then used for every day row.
        for (d in coverage.days) {
            // Each day is labelled with its weekday name followed by its formatted date.
            DayShareRow("${weekday(resources, d.date)} ${d.date.format(md)}", d.shares, d.importedWork, d.importedRest)
        }
    }
}

// A review question: a heading title, an optional hint, and a full-width text box.
// Hairlined and on the surface color like the stat cells.
@Composable
private fun Block(title: String, hint: String?, value: String, onChange: (String) -> Unit) {
    val colors = Today.colors
    Column(
        Modifier.padding(bottom = 14.dp).fillMaxWidth().background(colors.surface).border(1.dp, colors.hair)
            .padding(start = 16.dp, end = 16.dp, top = 18.dp, bottom = 16.dp),
    ) {
        // Heading semantics let screen reader users jump from question to question.
        Text(title, Modifier.semantics { heading() }, color = colors.ink, style = Today.type.panelTitle)
        hint?.let { Text(it, Modifier.padding(top = 3.dp), color = colors.ink3, style = Today.type.meta) }
        // Each change goes straight to onChange, so the text shown always comes from the caller's
        // value.
        TextBox(value, onChange, "", Modifier.padding(top = 10.dp), false, title, 72)
    }
}
