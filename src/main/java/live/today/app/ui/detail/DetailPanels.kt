/*
 * Builds the task detail editor's pop-out panels in Compose: date, time, repeat, category, rest,
 * add and more menus, plus the shared pieces they are made from (panel labels, text actions,
 * footer, selectable cells, square grid, month grid). Each list or grid keeps a remembered Roving
 * and hands it to the roving modifier with a start index, an item count and a column count. A
 * child draws its focus outline only when keyboardMode() is on, the Roving is focused and
 * Roving.at(start) equals that child's index. Panels change the task only through their callbacks.
 * Their only local state is UI state: the custom-category draft, the typed time and the date
 * panel's expanded flag and shown month.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.utf16CodePoint
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import java.util.Locale
import kotlin.ranges.coerceAtLeast
import live.today.app.R
import live.today.app.core.monthGrid
import live.today.app.core.weekDays
import live.today.app.data.Task
import live.today.app.ui.PresetCategories
import live.today.app.ui.categoryName
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.dayTitle
import live.today.app.ui.monthTitle
import live.today.app.ui.theme.MonoStyle
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors
import live.today.app.ui.weekday

/**
 * Small caption above a panel section. With tight set, the top padding drops from 14dp to 2dp.
 * TimePanel passes its wide flag here, so on the wide layout the reminder caption sits flush with
 * the top of its column.
 */
@Composable
fun PanelLabel(text: String, tight: Boolean = false) {
    Text(
        text,
        color = Today.colors.ink3,
        style = Today.type.meta.copy(fontSize = 12.sp),
        modifier = Modifier.padding(start = 2.dp, top = if (tight) 2.dp else 14.dp, bottom = 6.dp),
    )
}

/**
 * Plain text button with a minimum height of 44dp. The focus ring goes on before the press
 * handling and the inner padding, so it surrounds the whole pressable area.
 */
@Composable
fun TextAction(
    text: String,
    modifier: Modifier = Modifier,
    selected: Boolean = false,
    primary: Boolean = false,
    enabled: Boolean = true,
    dim: Boolean = false,
    onClick: () -> Unit,
) {
    val c = Today.colors
    Box(
        modifier.focusRing().heightIn(min = 44.dp).pressClick(enabled = enabled, onClick = onClick).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The colour is chosen in priority order: disabled gives mute, then selected or primary
        // gives ink, then dim gives ink3, else ink2. A disabled primary action is therefore still
        // drawn mute. Selected and primary also switch the weight to Medium.
        Text(
            text,
            color = if (!enabled) c.mute else if (selected || primary) c.ink else if (dim) c.ink3 else c.ink2,
            fontWeight = if (selected || primary) FontWeight.Medium else null,
            style = Today.type.body.copy(fontSize = 14.5.sp),
        )
    }
}

/**
 * Panel footer: a hairline, then a row of actions aligned to the start. Callers put a weighted
 * Spacer between actions to push the later ones to the right edge.
 */
@Composable
fun Foot(content: @Composable RowScope.() -> Unit) {
    Column(Modifier.fillMaxWidth().padding(top = 12.dp)) {
        Hairline(color = Today.colors.hair)
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/** Selectable cell that acts as a radio button, or as a checkbox when [checkbox] is set.
 *  [content] receives the foreground colour matching the cell's state. */
@Composable
fun Cell(
    selected: Boolean,
    focused: Boolean,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    checkbox: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.(Color) -> Unit,
) {
    val colors = Today.colors
    // A selected cell is filled with ink, so its foreground flips to the surface colour.
    // Unselected cells use ink, or mute when disabled. The same colour is handed to content, so
    // callers never pick text colours themselves.
    val fg = if (selected) colors.surface else if (enabled) colors.ink else colors.mute
    Box(
        modifier = modifier
            .noTabStop()
            .drawWithContent {
                // The outline is drawn after the content so it stays visible over the ink fill of
                // a selected cell. Focus comes from the focused flag the caller computes from its
                // Roving, not from the cell's own focus state.
                drawContent()
                if (focused) focusOutline(colors.ink)
            }
            .then(
                if (selected) Modifier.background(colors.ink)
                else Modifier.border(1.dp, if (enabled) colors.hair2 else colors.hair)
            )
            .semantics {
                // Checkbox cells expose on/off as a toggleable state. Radio cells expose selected,
                // which pairs with the selectableGroup the callers put on the enclosing container.
                if (checkbox) toggleableState = ToggleableState(selected)
                else this.selected = selected
            }
            .pressClick(label, if (checkbox) Role.Checkbox else Role.RadioButton, 0.97f, enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The content lambda receives fg so that text inside a selected cell is readable on the
        // ink background.
        content(fg)
    }
}

// A selectable row with an optional leading icon, a label, optional trailing text and
// a check mark when selected.

@Composable
private fun MenuRow(label: String, highlighted: Boolean, modifier: Modifier = Modifier, icon: TodayIcon? = null, note: String? = null, selected: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) { val c = Today.colors; Row(modifier.fillMaxWidth().noTabStop().drawWithContent { drawContent(); if (highlighted) focusOutline(c.ink) }.heightIn(min = 48.dp).semantics { this.selected = selected }.pressClick(enabled = enabled, onClick = onClick).padding(horizontal = 10.dp), verticalAlignment = Alignment.CenterVertically) { if (icon != null) { Icon(icon, tint = c.ink3, size = 16.dp); Spacer(Modifier.width(12.dp)) }; Row(Modifier.weight(1f), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) { Text(label, color = if (enabled) c.ink else c.ink3, style = Today.type.task.copy(fontSize = 15.sp), overflow = TextOverflow.Ellipsis, maxLines = 1, modifier = Modifier.weight(1f, fill = false)); if (note != null) Text(note, color = c.ink3, style = Today.type.meta.copy(fontSize = 12.sp), maxLines = 1, modifier = Modifier.padding(start = 10.dp)) }; if (selected) Icon(TodayIcon.Check, tint = c.ink, size = 16.dp, modifier = Modifier.padding(start = 10.dp)) } }

/**
 * Month calendar: a header with previous and next buttons, a row of weekday letters, then the day
 * cells from monthGrid laid out seven per row. Changing month only calls onMonth with the month
 * shifted by one; the caller owns the shown month and passes it back in. Picking a day, by press
 * or through the roving keyboard pick, calls onDay with that date.
 */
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
    // The value named locale is the Resources object; it is passed to monthTitle, dayTitle and
    // weekday for formatting.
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
    // The letter row is cleared from semantics. Screen readers then skip the bare letters, since
    // every day cell already announces its full date and weekday.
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

    // Cells are read in row-major order in groups of seven. Cells whose month differs from the
    // shown month count as outside days and are drawn dimmed.
    val cells = monthGrid(month)
    // Keyed on month, so paging to another month starts a fresh Roving and focus starts from the
    // new target instead of keeping an index from the old grid.
    val rovingItems = remember(month) { Roving() }

    // Focus starts on the selected day, else on today, else on the first day of the shown month.
    val target = cells.indexOf(selectedDay).takeIf { it >= 0 }
        ?: cells.indexOf(today).takeIf { it >= 0 }
        ?: cells.indexOfFirst { it.month == month.month }

    // Example: the selected day is absent and today is the 10th cell, so target is 9. The outline
    // then follows the index Roving.at returns, starting from 9.
    val active = rovingItems.at(target)

    // The roving modifier gets the cell count and seven columns, so keyboard moves step through
    // the same row-major indexes used below. parentFocus, when given, is the requester that lets
    // this grid take the panel's initial focus.
    Column(Modifier
        .fillMaxWidth()
        .selectableGroup()
        .roving(rovingItems, target, cells.size, 7, parentFocus) { onDay(cells[it]) },
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        cells.chunked(7).forEachIndexed { rowIdx, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                // The flat index is rowIdx * 7 + colIdx; for example row 2, column 3 gives 17.
                // This must match the roving order, or the outline lands on a different cell than
                // the one a keyboard pick chooses.
                row.forEachIndexed { colIdx, d ->
                    val index = rowIdx * 7 + colIdx
                    val isSelected = d == selectedDay
                    val isOther = d.month != month.month
                    val fg = if (isSelected) c.surface else if (isOther) c.ink3 else c.ink
                    Box(
                        Modifier
                            .weight(1f)
                            .height(42.dp)
                            .noTabStop()
                            .drawWithContent {
                                drawContent()
                                // The outline shows only in keyboard mode while the grid holds
                                // focus, so touch users never see it.
                                if (kbd && rovingItems.focused && active == index) focusOutline(c.ink)
                            }
                            .then(if (isSelected) Modifier.background(c.ink) else Modifier)
                            .semantics { selected = isSelected }
                            .pressClick(dayTitle(locale, d) + " " + weekday(locale, d), role = Role.RadioButton) {
                                // Press and the roving keyboard pick both end in onDay with the
                                // same date.
                                onDay(d)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // Today is marked only by an underline, so it stays distinct from the
                        // selected day, which gets the ink fill.
                        Text(d.dayOfMonth.toString(), style = Today.type.task.copy(fontSize = 15.sp), color = fg, textDecoration = if (d == today) TextDecoration.Underline else null)
                    }
                }
            }
        }
    }
}

/**
 * Render the label of a [SquareGrid] cell. Sources the default typeface from
 * [squareGridCellTypeface].
 */
@Composable
private fun squareGridCellContent(highlighted: Boolean, name: String, fg: Color) {
    // When highlighted, every label is drawn bold in the accent colour with the mono style,
    // ignoring fg. Otherwise the plain style uses fg with tabular figures so digits line up across
    // cells.
    val p = Today.colors
    Text(
        name,
        style = if (highlighted) MonoStyle.copy(
            fontSize = TextUnit(13f, TextUnitType.Sp),
            fontWeight = FontWeight.Bold,
            color = p.accent
        ) else squareGridCellTypeface(fg),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis
    )
}

/** The plain label style of a [SquareGrid] cell, in the cell's foreground [fg]. */
private fun squareGridCellTypeface(fg: Color): TextStyle =
    Today.type.body.copy(fontSize = 14.sp, fontFeatureSettings = "tnum", color = fg)

/**
 * Square wrap-grid: flat list of labels packed [columns]-at-a-time into rows, with the remainder
 * of each row filled by [Spacer]s. Each cell is weighted 1f so columns share width equally.
 * Keyboard navigation uses a flat row-major roving focus.
 */
@Composable
fun SquareGrid(
    labels: List<String>,
    columns: Int,
    selected: Int,
    focusable: Boolean = true,
    highlighted: Boolean = false,
    onPick: (Int) -> Unit,
) {
    // Used by TimePanel for the hour grid (24 labels in 6 columns) and the minute grid (12 labels
    // in 6 columns). With those sizes every row is full and no spacers are added.
    val p = Today.colors
    val keyboard = keyboardMode()
    val roving = remember { Roving() }
    // selected may be -1 when the current value is not in labels. The roving start is then clamped
    // to 0 while no cell shows as selected; for example minute 32 is not a multiple of five, so it
    // matches no cell.
    val cur = selected.coerceAtLeast(0)
    val active = roving.at(cur)
    // The enable predicate ignores the index, so either every cell is navigable or none is,
    // following focusable. It is remembered on focusable so the lambda only changes when the flag
    // does.
    Column(
        Modifier.fillMaxWidth()
            .selectableGroup()
            .roving(roving, cur, labels.size, columns, onPick = onPick, enabled = remember(focusable) { { _: Int -> focusable } }),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Example: 7 labels in 3 columns give rows of 3, 3 and 1, and the last row gets two
        // spacers so its one cell keeps the same width as the cells above.
        labels.chunked(columns).forEachIndexed { r, rowLabels ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                rowLabels.forEachIndexed { c, name ->
                    val i = r * columns + c
                    val on = i == selected
                    // The cell's enabled state follows focusable as well, so a non-focusable grid
                    // is drawn and pressed as disabled.
                    Cell(
                        selected = on,
                        focused = keyboard && roving.focused && active == i,
                        enabled = focusable,
                        onClick = { onPick(i) },
                        modifier = Modifier.weight(1f).height(42.dp)
                    ) { squareGridCellContent(highlighted, name, it) }
                }
                // Right-pad underfull rows with invisible spacers so cells stay square-equal-width.
                repeat(columns - rowLabels.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Category list: the presets plus the task's own category when that is not a preset, then a field
 * for typing a new name, then a Clear footer when a category is set. Every pick goes through
 * onSelect, so picking the current category calls onDone rather than onPick.
 */
@Composable
fun CategoryPanel(
    task: Task,
    first: FocusRequester,
    onPick: (String) -> Unit,
    onClear: () -> Unit,
    onDone: () -> Unit,
) {
    val t = Today.colors
    val resources = LocalContext.current.resources
    val keyboard = keyboardMode()
    // Example: category "Garden" is not a preset, so it is appended as a last row, giving it a
    // visible row and a roving index. A null or preset category leaves the list as the presets
    // alone.
    val cats =
        if (task.category != null && task.category !in PresetCategories) PresetCategories + task.category
        else PresetCategories

    // Picking the current category again closes the panel instead of re-picking it.
    val onSelect = remember(task, onDone, onPick) {
        { c: String -> if (c == task.category) onDone() else onPick(c) }
    }

    val focus = remember { Roving() }
    // With no category, indexOf(null) is -1 and focus starts on the first row.
    val selectedIx = cats.indexOf(task.category).coerceAtLeast(0)
    val keyIndex = focus.at(selectedIx)
    Column(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                focus, selectedIx, cats.size, 1, first,
                onPick = { onSelect(cats[it]) },
            ),
    ) {
        // The row is marked selected by comparing names, and it is highlighted when keyboard focus
        // sits on its index. The displayed text comes from categoryName, not the raw key.
        cats.forEachIndexed { i, c ->
            val lane = keyboard && focus.focused && keyIndex == i
            MenuRow(
                categoryName(resources, c), lane,
                selected = task.category == c, onClick = { onSelect(c) },
            )
        }
    }

    // ── Custom category ──
    // A typed name is picked like any other category when the keyboard's Done action fires.
    var draft by remember { mutableStateOf("") }
    val newCatLabel = stringResource(R.string.det_cat_new)

    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        Hairline(color = t.hair)

        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp).padding(horizontal = 10.dp),
            Arrangement.Start,
            Alignment.CenterVertically,
        ) {
            Icon(TodayIcon.Plus, tint = t.ink3, size = 16.dp)
            Spacer(Modifier.width(12.dp))
            // Newlines are stripped as text arrives, which also covers pasted text. On Done the
            // draft is trimmed, and blank input is ignored instead of being picked.
            BasicTextField(
                value = draft,
                onValueChange = { draft = it.replace("\n", "") },
                modifier = Modifier
                    .weight(1f)
                    .semantics { contentDescription = newCatLabel },
                textStyle = Today.type.task.copy(color = t.ink, fontSize = 16.sp),
                cursorBrush = SolidColor(t.ink),
                singleLine = true,
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = {
                    draft.trim().takeIf { it.isNotEmpty() }?.let { onSelect(it) }
                }),
                decorationBox = { inner ->
                    Box(Modifier.heightIn(min = 44.dp), Alignment.CenterStart) {
                        // The placeholder is drawn under the inner field only while the draft is
                        // empty. It doubles as the field's contentDescription.
                        if (draft.isEmpty()) Text(
                            newCatLabel,
                            color = t.ink3,
                            style = Today.type.task.copy(fontSize = 16.sp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        inner()
                    }
                },
            )
        }
    }

    // The Clear footer exists only when there is a category to clear; otherwise no footer or
    // hairline is drawn.
    val clear: (@Composable RowScope.() -> Unit)? = if (task.category != null) {
        { TextAction(stringResource(R.string.det_cat_clear), onClick = onClear) }
    } else null
    if (clear != null) Foot(clear)
}

/** Repeat picker: the presets "Every day" and "Workdays", or the days ticked one by one. */
@Composable
fun RepeatPanel(
    task: Task,
    wide: Boolean,
    first: FocusRequester,
    onRepeat: (List<Int>) -> Unit,
    onDone: () -> Unit,
) {
    // Repeat editor over task.repeat, a list of day numbers 0 to 6. The same indexes address the
    // wd_letter and wd_name string arrays. Every change is sent whole through onRepeat as a sorted
    // list.
    val res = LocalContext.current.resources
    val kbd = keyboardMode()
    // Sorting lets the preset checks below compare lists by equality, whatever order the task
    // stores its days in.
    val days = task.repeat.sorted()

    val rovingPresets = remember { Roving() }
    val presets = listOf(EVERY_DAY, WORKDAYS)
    // A preset counts as chosen only when the sorted days equal it element by element. A custom
    // set such as [0, 2] matches neither, so focus starts on the first preset and neither row is
    // marked.
    val presetIndex = presets.indexOf(days).coerceAtLeast(0)
    val presetAt = rovingPresets.at(presetIndex)
    // The roving covers two items in one column, matching the two preset rows; a keyboard pick
    // sends the preset at that index.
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
            highlighted = kbd && rovingPresets.focused && presetAt == 0,
            selected = days == EVERY_DAY,
        ) {
            onRepeat(
                EVERY_DAY,
            )
        }
        MenuRow(
            stringResource(R.string.rep_workdays),
            highlighted = kbd && rovingPresets.focused && presetAt == 1,
            note = stringResource(R.string.rep_workdays_sub),
            selected = days == WORKDAYS,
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
    // Keyboard focus in the day row starts on the first ticked day, or on day 0 when none is
    // ticked.
    val startDay = days.firstOrNull() ?: 0
    val startAt = dayStart.at(startDay)
    // Toggling a day removes it when present, or adds it and re-sorts: ticking 4 in [1, 5] gives
    // [1, 4, 5].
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
            // A toggle that would leave no days is dropped, so unticking the last day does
            // nothing. Only the Stop action sends an empty list.
            if (next.isNotEmpty()) onRepeat(next)
        },
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each day cell is a checkbox labelled with the full day name for accessibility and shows
        // only its letter. Its press runs the same toggle rule as the keyboard pick above,
        // including refusing an empty result.
        for (i in 0..6) {
            val on = i in days
            Cell(
                on,
                kbd && dayStart.focused && startAt == i,
                Modifier
                    .weight(1f)
                    .height(46.dp),
                names[i],
                checkbox = true,
                onClick = {
                    val next =
                        if (on) {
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

    // Only the narrow layout shows a one-line summary: the no-repeat text when the list is empty,
    // else the chip label from repeatChipLabel.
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

    // The footer shows when there is something to stop or when the layout is wide. On the wide
    // layout it always carries Done at the right edge.
    if (days.isNotEmpty() || wide) {
        Foot {
            if (days.isNotEmpty()) {
                val stop = stringResource(R.string.det_rep_stop)
                // Stop clears the repeat with an empty list and then closes through onDone.
                TextAction(stop) {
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

/* Editor overlays shown below the form rows: helpers for the repeat panel, the
 * rest-interval panel and the add menu. */

private fun repeatPanelItem(onPick: (Int) -> Unit, values: List<Int>, index: Int) {
    onPick(values[index])
}

private fun repeatPanelToggle(onChange: (List<Int>) -> Unit, days: List<Int>, day: Int) {
    onChange(if (days.contains(day)) days - day else (days + day).sorted())
}

private fun repeatPanelNumber(onPick: (Int) -> Unit, value: Int) {
    onPick(value)
}

/** The rest-interval panel: with rest on, a single roving row turns it off; otherwise a
 * note says the value is inherited. */
@Composable
fun RestPanel(task: Task, first: FocusRequester, onOff: () -> Unit) {
    // With rest on, a single row turns it off. It is reachable by press or by the one-item roving
    // pick, and both call onOff. With rest off, only an explanatory note is shown and nothing is
    // focusable.
    val keyboardMode = keyboardMode()
    val roving = remember { Roving() }
    if (task.rest) {
        val modifier = Modifier.fillMaxWidth()
        // The roving pick index is ignored because there is only one item.
        val onPick = remember(onOff) { { _: Int -> onOff() } }
        val highlight = true
        val rovingModifier = modifier.roving(roving, 0, 1, 1, first, onPick = onPick)
        Column(
            modifier = rovingModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The row is highlighted only in keyboard mode while the roving container is focused;
            // otherwise it stays plain.
            MenuRow(
                stringResource(R.string.det_rest_off),
                if (!keyboardMode || !roving.focused) false else highlight,
                note = stringResource(R.string.det_rest_off_sub),
                onClick = onOff
            )
        }
    } else {
        val text = stringResource(R.string.det_rest_inherited)
        val body = Today.type.body
        val ink2 = Today.colors.ink2
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 12.dp),
            color = ink2,
            style = body
        )
    }
}

/** Menu of the fields that can be added; keyboard focus starts on the first enabled item. */
@Composable
fun AddMenu(items: List<Missing>, first: FocusRequester, onPick: (Missing) -> Unit) {
    // Menu of Missing items. Disabled items still show, and their enabled flag is both handed to
    // MenuRow and used by the roving predicate. A keyboard pick and a press both call onPick with
    // the item itself.
    val keyboardMode = keyboardMode()
    val roving = remember { Roving() }
    // Finds the first enabled item's index, for example 1 when only the first item is disabled. If
    // none is enabled it stays -1 and is clamped to 0 below.
    var firstEnabled = -1
    var index = 0
    for (missing in items) {
        if (missing.enabled) {
            firstEnabled = index
            break
        }
        index++
    }
    val start = firstEnabled.coerceAtLeast(0)
    val at = roving.at(start)
    val modifier = Modifier.fillMaxWidth()
    val size = items.size
    // Remembered on items so roving gets the same lambda instances until the list changes. The
    // pick maps an index back to its item.
    val isEnabled = remember(items) { { i: Int -> items[i].enabled } }
    val pickAt = remember(onPick, items) { { i: Int -> onPick(items[i]) } }
    val rovingModifier = modifier.roving(roving, start, size, 1, first, isEnabled, pickAt)
    Column(
        modifier = rovingModifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        for ((position, missing) in items.withIndex()) {
            val label = missing.label
            val selected = keyboardMode && roving.focused && at == position
            val icon = missing.icon
            val note = missing.note
            val enabled = missing.enabled
            // Each row's press handler is remembered per item and calls onPick with that item
            // directly, not through its index.
            val onClick = remember(onPick, missing) { { onPick(missing) } }
            MenuRow(label, selected, icon = icon, note = note, enabled = enabled, onClick = onClick)
        }
    }
}

@Composable
fun MoreMenu(first: FocusRequester, onDelete: () -> Unit) {
    // One-item menu holding only Delete. Pressing the row or picking it with the keyboard both
    // call onDelete.
    val kbd = keyboardMode()
    val rv = remember { Roving() }
    Column(
        Modifier.fillMaxWidth().roving(rv, 0, 1, 1, first) { onDelete() },
    ) {
        MenuRow(
            stringResource(R.string.det_delete), kbd && rv.focused,
            icon = TodayIcon.Trash,
            onClick = onDelete,
        )
    }
}

/**
 * Fixed pop-out width for each panel. The when expression must name every Panel constant to
 * compile, so adding a Panel value means adding a width here.
 */
fun panelWidth(p: Panel): Dp = when (p) {
    Panel.TIME -> 456.dp
    Panel.DATE, Panel.REPEAT, Panel.POMO, Panel.REMIND -> 340.dp
    Panel.CATEGORY, Panel.REST -> 240.dp
    Panel.ADD, Panel.MORE -> 220.dp
}

@Composable
fun DatePanel(
    task: Task,
    today: LocalDate,
    first: FocusRequester,
    onDay: (LocalDate?) -> Unit,
) {
    // Date picker in three sections: today/tomorrow cells, this week's strip, and an expandable
    // month grid, with a Clear or Follow footer when a day is set. Every pick goes straight to
    // onDay, and null means no date.
    val color = Today.colors
    val resources = LocalContext.current.resources
    val keyboard = keyboardMode()
    val day = task.day
    val tomorrow = today.plusDays(1)
    // otherDay is true only for a set day that is neither today nor tomorrow.
    val otherDay = day != null && day != today && day != tomorrow
    // Starts expanded only for a day outside this week. expand and month are remembered without
    // keys, so they reflect the task's day at first composition only.
    var expand by remember { mutableStateOf(otherDay && !day!!.inWeekOf(today)) }
    // The grid opens on the month of the task's day, or the current month when there is none,
    // always normalised to its first day.
    var month by remember { mutableStateOf((day ?: today).withDayOfMonth(1)) }
    // Which section takes the initial focus: 0 quick days, 1 this week, 2 month grid.
    val owner = if (otherDay) when {
        // Example: the day is three days ahead within the same week, so the week strip takes
        // focus. A day next month is not in the week and starts expanded, so the grid takes it.
        // Today, tomorrow or no day gives 0.
        day!!.inWeekOf(today) -> 1
        expand -> 2
        else -> 0
    } else 0
    val quick = listOf(today, tomorrow)
    val quickStrip = remember { Roving() }
    // With no day or a day beyond tomorrow, focus in the quick strip starts on Today.
    val quickHere = quick.indexOf(day).coerceAtLeast(0)
    val quickCell = quickStrip.at(quickHere)
    // Only the section chosen by owner gets the first requester; the others pass null.
    Row(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                quickStrip, quickHere,
                cols = quick.size, count = quick.size,
                requester = if (owner == 0) first else null,
                onPick = { onDay(quick[it]) },
            ),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        quick.forEachIndexed { i, date ->
            val word = stringResource(if (i == 0) R.string.qa_today else R.string.qa_tomorrow)
            // The spoken label combines the word with this detail, while the cell shows them on
            // two lines.
            val detail = "${weekday(resources, date)} ${monthDay(resources, date)}"
            Cell(
                selected = day == date,
                focused = keyboard && quickStrip.focused && quickCell == i,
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
    // Starts on the task's day when it lies in the week strip, else on today's position.
    val weekHere = week.indexOf(day).takeIf { it >= 0 } ?: week.indexOf(today)
    val weekCell = weekStrip.at(weekHere)
    Row(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                weekStrip, weekHere,
                cols = 7, count = 7,
                requester = if (owner == 1) first else null,
                onPick = { onDay(week[it]) },
            ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        week.forEachIndexed { i, date ->
            val selected = day == date
            val week2 = weekday(resources, date)
            val number = dayTitle(resources, date)
            // Today's cell adds the today word to its spoken label, because its only visual mark
            // is the top bar.
            val weekMark = if (date == today) ", ${stringResource(R.string.qa_today)}" else ""
            Cell(
                selected = selected,
                focused = keyboard && weekStrip.focused && weekCell == i,
                modifier = Modifier.weight(1f).height(52.dp),
                label = "$week2 $number$weekMark",
                onClick = { onDay(date) },
            ) { inner ->
                // Today gets a thin bar along the top edge of its cell.
                if (date == today) {
                    Box(
                        Modifier.matchParentSize().drawBehind {
                            // The bar is two pixels of dp height along the top edge. It is drawn
                            // in the surface colour on a selected cell so it stays visible on the
                            // ink fill.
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
                    // Past days in the week are dimmed unless selected. Today and later days use
                    // the cell's normal foreground.
                    Text(
                        "${date.dayOfMonth}",
                        style = Today.type.task,
                        color = if (selected || !date.isBefore(today)) inner else color.ink3,
                    )
                }
            }
        }
    }

    // When the day lies outside this week, its chip label is appended to the toggle text so the
    // collapsed row still shows the chosen date.
    val otherLabel = if (otherDay && !day!!.inWeekOf(today)) {
        " · ${dateChipLabel(resources, day, today)}"
    } else ""
    val stateWord = stringResource(if (expand) R.string.det_expanded else R.string.det_collapsed)
    // The toggle announces expanded or collapsed as its state description and flips only local UI
    // state; it never changes the task.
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
        Icon(TodayIcon.Down, Modifier.rotate(if (expand) 180f else 0f), color.ink2, 16.dp)
    }
    if (expand) {
        // Paging replaces only the local month. The task's day changes only through onDay.
        MonthGrid(
            month = month,
            today = today,
            selectedDay = day,
            parentFocus = if (owner == 2) first else null,
            onMonth = { month = it },
            onDay = onDay,
        )
    }

    if (day != null) {
        Foot {
            // With no parent the action reads as clearing the date, otherwise as following; both
            // send null.
            TextAction(
                stringResource(
                    if (task.parentId == null) R.string.det_date_clear
                    else R.string.det_follow,
                ),
            ) { onDay(null) }
        }
    }
}

// Pressable square that shows an icon.
@Composable
private fun NavSquare(icon: TodayIcon, contentDescription: String, onClick: () -> Unit) {
    // A 44dp square button with the icon centred; the description is its accessibility label.
    Box(
        Modifier.focusRing().size(44.dp).pressClick(label = contentDescription, pressScale = 0.92f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(icon, tint = Today.colors.ink2, size = 18.dp) }
}

/**
 * The "Time" panel: time-typing row, hour/minute grids and the reminder squares. On a wide
 * layout the time input and grids sit left of the reminder column; otherwise everything stacks.
 */
@Composable
fun TimePanel(
    task: Task,
    wide: Boolean,
    first: FocusRequester,
    nowMs: Long,
    zone: ZoneId,
    onTime: (String?) -> Unit,
    onRemind: (Int?) -> Unit,
    onRemindAt: (Long) -> Unit,
    onDone: () -> Unit,
) {
    // Time editor. The typed text lives in local state and is written back with onTime only on
    // Done, on the Done action, when the panel is disposed with unsaved typing, or at once when a
    // grid cell is picked. Reminder squares and ReminderTail follow, and a footer offers Clear
    // when a time is set and Done on the wide layout.
    val colors = Today.colors
    LocalContext.current.resources
    keyboardMode()
    /** The user's raw typed time. */
    val typed = remember { mutableStateOf(TextFieldValue(task.time ?: "")) }
    /** Set while the typed time has not been written back yet. */
    val dirty = remember { mutableStateOf(false) }
    // The DisposableEffect below is keyed on Unit and keeps the applyTyped from the first
    // composition. Reading the task and onTime through updated states makes that old copy still
    // use the latest values.
    val currentTask = rememberUpdatedState(task)
    val currentSetTime = rememberUpdatedState(onTime)
    // While the typed text does not parse, the grids keep showing the task's saved time.
    val typedHHmm = parseTypedTime(typed.value.text) ?: task.time
    // Example: "07:30" gives hour "07" and minute "30". No time gives two nulls, so neither grid
    // marks a cell.
    val parts = typedHHmm?.split(":")?.let { it[0] to it[1] } ?: (null to null)
    val (curHour, curMin) = parts

    // Writes the typed time back: blank clears, otherwise the parsed value or the task's own time.
    fun applyTyped() {
        // Clears dirty first. Blank text clears the time. Unparsable text falls back to the task's
        // current time, so bad input writes back the old value rather than nothing.
        dirty.value = false
        if (typed.value.text.isBlank()) {
            currentSetTime.value(null)
            return
        }
        currentSetTime.value(parseTypedTime(typed.value.text) ?: currentTask.value.time)
    }

    // Replaces the hour or the minute of the shown time, keeping the other part.
    fun setPart(hour: String?, minute: String?) {
        // Example: with 09:15 shown, picking minute 30 gives "09:30". With no time at all, picking
        // hour 14 gives "14:00". The result is written at once and replaces the typed text, so
        // nothing is left dirty.
        val base = (typedHHmm ?: task.time)?.split(":")
        val next = "${hour ?: base?.get(0) ?: "00"}:${minute ?: base?.get(1) ?: "00"}"
        dirty.value = false
        typed.value = TextFieldValue(next)
        onTime(next)
    }

    // Flush a dirty typed time on leave.
    DisposableEffect(Unit) {
        // Dirty typing is saved when the panel leaves composition, so closing without Done does
        // not lose it.
        onDispose {
            if (dirty.value) applyTyped()
        }
    }

    // Done in the field saves the typed time and then closes. An 'h' key requests focus on first,
    // which is the field's own requester.
    val timeInput: @Composable () -> Unit = {
        TimeTypeRow(typed, dirty, parseTypedTime(typed.value.text), colors, first, { applyTyped(); onDone() }) { c ->
            if (c == 'h') keyboardFocus(first)
        }
    }
    // Locale.ROOT keeps the zero-padded labels in ASCII digits, matching the HH:mm text they are
    // compared with.
    val hours = (0..23).map { "%02d".format(Locale.ROOT, it) }
    val fives = (0..55 step 5).map { "%02d".format(Locale.ROOT, it) }
    // indexOf gives -1 for values not on the grid, such as minute 07, which SquareGrid shows as no
    // selection.
    val timeParts: @Composable () -> Unit = {
        PanelLabel(stringResource(R.string.det_hour))
        SquareGrid(hours, 6, hours.indexOf(curHour)) { i ->
            setPart(hours[i], null)
        }
        PanelLabel(stringResource(R.string.det_minute))
        SquareGrid(fives, 6, fives.indexOf(curMin)) { i ->
            setPart(null, fives[i])
        }
    }
    // The remembered RemindUi is shared by ReminderSquares and ReminderTail.
    val ui = remember { RemindUi() }
    val remind: @Composable (narrow: Int) -> Unit = { narrow ->
        PanelLabel(stringResource(R.string.det_reminder), wide)
        ReminderSquares(task, ui, nowMs, zone, narrow, null, { onRemind(null) }, { onRemind(it) }, onRemindAt)
    }

    if (wide) {
        // Min intrinsic height lets the 1dp divider fill the height of the taller column.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Column(Modifier.weight(1f).padding(end = 14.dp)) {
                timeInput()
                timeParts()
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(colors.hair))
            // On the wide layout the reminder column is fixed at 146dp and the squares get 1 as
            // their narrow argument.
            Column(Modifier.width(146.dp).padding(start = 14.dp)) {
                remind(1)
            }
        }
    } else {
        timeInput()
        timeParts()
        // On the stacked layout everything runs in one column and the squares get 3 instead.
        remind(3)
    }
    // ReminderTail is drawn below both layouts.
    ReminderTail(task, ui, nowMs, zone, onRemindAt)
    if (task.time != null || wide) {
        Foot {
            // Clearing resets the typed text and dirty before onTime(null), so the dispose flush
            // has nothing left to write, then closes.
            if (task.time != null) TextAction(stringResource(R.string.time_clear)) {
                dirty.value = false
                typed.value = TextFieldValue("")
                onTime(null)
                onDone()
            }
            Spacer(Modifier.weight(1f))
            // Wide Done saves any typed text, valid or not by the applyTyped rules, before
            // closing.
            if (wide) TextAction(stringResource(R.string.det_done), dim = true) {
                applyTyped()
                onDone()
            }
        }
    }
}

/** The typed-time field of [TimePanel]: typing marks it [dirty], text that does not [parsed] shows
 *  in the accent colour, Done runs [onDone]; each key typed goes to [onKey]. */
@Composable
private fun TimeTypeRow(
    typed: MutableState<TextFieldValue>,
    dirty: MutableState<Boolean>,
    parsed: String?,
    colors: TodayColors,
    first: FocusRequester,
    onDone: () -> Unit,
    onKey: (Char) -> Unit,
) {
    // focused mirrors the field's focus state and drives both the underline colour and the
    // select-all on entry.
    val focused = remember { mutableStateOf(false) }
    val ph = stringResource(R.string.det_time_ph)
    val aria = stringResource(R.string.det_time_type)
    // Empty text counts as valid, so only non-empty text that fails to parse turns the accent
    // colour.
    val valid = parsed != null || typed.value.text.isEmpty()
    BasicTextField(
        value = typed.value,
        onValueChange = { typed.value = it; dirty.value = true },
        modifier = Modifier.fillMaxWidth().focusRequester(first)
            .onFocusChanged { s ->
                // Gaining focus selects the whole time, so typing replaces it.
                if (s.isFocused && !focused.value) typed.value = typed.value.copy(selection = TextRange(0, typed.value.text.length))
                // The flag is updated after the check, so the whole text is selected only on the
                // move from unfocused to focused, not on every focus event.
                focused.value = s.isFocused
            }
            .onPreviewKeyEvent { e ->
                if (e.type == KeyEventType.KeyDown && e.utf16CodePoint > 0) onKey(e.utf16CodePoint.toChar())
                // Returning false leaves the key event to the field, so onKey only observes keys
                // and typing still works. Keys with no character have code point 0 and are
                // skipped.
                false
            }
            .drawBehind {
                // The one-pixel-dp underline is inset by half its width so the stroke stays inside
                // the field's bounds. It is ink while focused and hair2 otherwise.
                val sw = 1.dp.toPx()
                drawLine(if (focused.value) colors.ink else colors.hair2, Offset(0f, size.height - sw / 2), Offset(size.width, size.height - sw / 2), sw)
            }
            .semantics { contentDescription = aria },
        textStyle = Today.type.clock.copy(color = if (valid) colors.ink else colors.accent, fontSize = 30.sp, letterSpacing = 0.sp, textAlign = TextAlign.Center, lineHeight = 38.sp),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { onDone() }),
        singleLine = true,
        cursorBrush = SolidColor(colors.ink),
        decorationBox = { inner ->
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The placeholder uses the same clock style and size as the text, so the layout
                // does not jump when typing starts.
                if (typed.value.text.isEmpty()) Text(ph, color = colors.hair2,
                    style = Today.type.clock.copy(fontSize = 30.sp, textAlign = TextAlign.Center, lineHeight = 38.sp))
                inner()
            }
        },
    )
}

/** Moves focus to [r], as a keyboard user would. */
private fun keyboardFocus(r: FocusRequester) = r.tryFocus()
