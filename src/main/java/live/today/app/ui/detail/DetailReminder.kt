/*
 * Shows the reminder picker for a task: a grid of squares for off, the quick moments and a custom
 * moment, then a summary line and, when opened, an editor for a custom day and time. RemindPanel
 * remembers one RemindUi and hands it to both ReminderSquares and ReminderTail; the squares toggle
 * its customOpen flag and the tail reads that flag to show OtherMoment. Every choice leaves
 * through the onOff, onLead and onAt callbacks, and the current reminder is read back from the
 * task with remindOf. So the marked square follows the task, not local state. Inside OtherMoment,
 * applyTyped checks and commits the typed time, and setPart rewrites one half of that time from
 * the hour and minute grids.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringArrayResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.util.Locale
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.weekday
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

/**
 * The reminder squares: off, the quick moments, and a last square that opens
 * the custom moment shown by [ReminderTail].
 */
@Composable
fun ReminderSquares(
    task: Task,
    ui: RemindUi,
    nowMs: Long,
    zone: ZoneId,
    perRow: Int,
    requester: FocusRequester?,
    onOff: () -> Unit,
    onLead: (Int) -> Unit,
    onAt: (Long) -> Unit,
) {
    val res = LocalContext.current.resources
    val kb = keyboardMode()

    // The held reminder comes from the task on every recomposition and is matched against the
    // quick choices by equality, so a commit shows up as soon as the caller updates the task.
    val remind = remindOf(task)
    val quick = quickChoices(res, task, nowMs, zone)
    val off = res.getString(R.string.rem_off)
    val other = res.getString(R.string.rem_other)

    // An exact moment that none of the quick squares names takes the last
    // square, labelled with its own time.
    val extra = remind is Remind.At && quick.none { it.remind == remind }

    // The squares, in order: off, the quick moments, then the custom one.
    val squares = buildList {
        // The off square always comes first at index 0, is always enabled, and has no hint.
        add(Choice(off, null, true, null))
        // Where a quick choice has a hint, its spoken description joins label and hint, so label
        // "L" with hint "H" reads "L, H". With no hint, the description stays null.
        quick.forEach { add(Choice(it.label, it.hint, it.enabled, it.hint?.let { h -> "${it.label}, $h" })) }
        if (extra) {
            // The cast holds because extra is only true when remind is Remind.At.
            val word = whenWord(res, (remind as Remind.At).atMs, nowMs, zone)
            add(Choice(word, res.getString(R.string.rem_other_edit), true, word + ", " + res.getString(R.string.rem_other_edit)))
        }
        else add(Choice(other, null, true, null))
    }
    // Quick squares are shifted by one because off holds index 0, so the second quick choice
    // (quick index 1) is square 2. A custom moment that is not a quick one selects the last
    // square.
    val selected = when {
        remind is Remind.Off -> 0
        !extra -> quick.indexOfFirst { it.remind == remind } + 1
        else -> squares.lastIndex
    }

    // Index 0 clears the reminder and the last index only opens or closes the custom panel without
    // committing. Every other index commits quick[i - 1], which closes the panel first.
    val pick: (Int) -> Unit = { i ->
        when (i) {
            0 -> { ui.customOpen = false; onOff() }
            squares.lastIndex -> ui.customOpen = !ui.customOpen
            else -> {
                ui.customOpen = false
                when (val r = quick[i - 1].remind) {
                    is Remind.Before -> onLead(r.minutes)
                    is Remind.At -> onAt(r.atMs)
                    Remind.Off -> onOff()
                }
            }
        }
    }

    // The roving focus helper is remembered so the keyboard position survives recomposition. It
    // receives the selected index, the square count and the column count to move focus across the
    // grid.
    val roving = remember { Roving() }
    val focusAt = roving.at(selected.coerceAtLeast(0))
    // If any square carries a hint, every square gets the taller 52 dp height, so squares in a row
    // stay level.
    val hinted = squares.any { it.hint != null }

    Column(
        modifier = Modifier.fillMaxWidth().selectableGroup().roving(
            r = roving,
            chosen = selected.coerceAtLeast(0),
            count = squares.size,
            cols = perRow,
            requester = requester,
            enabled = { squares[it].enabled },
            onPick = pick,
        ),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Rows are laid out in chunks of perRow, and r * perRow + c recovers the flat index: with
        // 3 per row, row 1 column 2 is square 5.
        squares.chunked(perRow).forEachIndexed { r, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { c, s ->
                    val i = r * perRow + c
                    // The plain "other" square also shows as selected while the custom panel is
                    // open. When it already holds an exact moment, selected marks it instead.
                    val sel = i == selected || (i == squares.lastIndex && ui.customOpen && !extra)
                    // The focus ring is drawn only in keyboard mode, while the group holds focus,
                    // and on the square at the roving position.
                    Cell(
                        selected = sel,
                        focused = kb && roving.focused && focusAt == i,
                        modifier = Modifier.weight(1f).height(if (hinted) 52.dp else 42.dp),
                        label = s.description,
                        enabled = s.enabled,
                        onClick = { pick(i) },
                    ) { fg ->
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
                        ) {
                            // "tnum" asks for tabular figures so times in neighbouring squares
                            // line up digit for digit.
                            Text(
                                s.text, color = fg,
                                style = Today.type.body.copy(fontSize = 14.sp, fontFeatureSettings = "tnum"),
                                textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                            if (s.hint != null) Text(
                                s.hint, color = fg, style = Today.type.meta.copy(fontSize = 11.sp),
                                maxLines = 1, overflow = TextOverflow.Ellipsis,
                            )
                        }
                    }
                }
                // A half-full row holds its squares' width instead of
                // stretching across the whole panel.
                repeat(perRow - row.size) { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Shows the custom moment editor while the last square is open, then always the reminder summary.
 * A committed custom moment passes to onAt and closes the panel again.
 */
@Composable
fun ReminderTail(
    task: Task,
    ui: RemindUi,
    nowMs: Long,
    zone: ZoneId,
    onAt: (Long) -> Unit,
) {
    val res = LocalContext.current.resources
    val c = Today.colors

    // While the last square is open, the custom moment sits above the summary;
    // setting it closes the square again.
    if (ui.customOpen) OtherMoment(task, nowMs, zone) { onAt(it); ui.customOpen = false }

    Text(
        remindSummary(res, task, nowMs, zone),
        color = c.ink2,
        style = Today.type.meta.copy(fontSize = 12.5.sp, lineHeight = 18.sp),
        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 12.dp).semantics {
            // A polite live region lets screen readers announce a changed summary without cutting
            // off current speech.
            liveRegion = LiveRegionMode.Polite
        },
    )
}

/** The custom moment: a row of this week's days (any later day through the
 *  month grid), a typed time, and hour and minute grids that fill it in. */
@Composable
private fun OtherMoment(task: Task, nowMs: Long, zone: ZoneId, onSet: (Long) -> Unit) {
    val c = Today.colors
    val res = LocalContext.current.resources
    val kb = keyboardMode()

    // Today is taken in the given zone, not the device default, so the week row and the
    // past-moment check agree with zone.
    val today = Instant.ofEpochMilli(nowMs).atZone(zone).toLocalDate()
    val remind = remindOf(task)
    val atMs = (remind as? Remind.At)?.atMs
    // The initial day is computed once, since remember has no keys. For example, if the held
    // reminder was yesterday and the task's day is in three days, the task's day wins. A task day
    // eight days out falls back to today.
    var day by remember {
        // The held reminder's day if not past, else the task's own day within
        // the coming week, else today.
        mutableStateOf(
            atMs?.let { Instant.ofEpochMilli(it).atZone(zone).toLocalDate() }
                ?.takeIf { !it.isBefore(today) }
                ?: task.day?.takeIf { !it.isBefore(today) && it.isBefore(today.plusDays(7)) }
                ?: today
        )
    }

    var typed by remember {
        // The held exact time seeds the field as "HH:mm" with Locale.ROOT, giving ASCII digits
        // whatever the device locale. With no exact reminder, the field starts empty.
        val seed = atMs?.let {
            Instant.ofEpochMilli(it).atZone(zone).toLocalTime().let { t -> "%02d:%02d".format(Locale.ROOT, t.hour, t.minute) }
        }.orEmpty()
        mutableStateOf(TextFieldValue(seed, TextRange(seed.length)))
    }
    // The error is cleared by any edit, day pick or grid pick, and is set only by applyTyped.
    var bad by remember { mutableStateOf<Bad?>(null) }
    var expanded by remember { mutableStateOf(false) }
    // The month grid opens on the first day of the chosen day's month, and onMonth moves it.
    var shown by remember { mutableStateOf(day.withDayOfMonth(1)) }

    PanelLabel(stringResource(R.string.rem_day))
    stringArrayResource(R.array.wd_letter)
    val windowLen = 7
    // The week row is today plus the next six days.
    val days = (0 until windowLen).map { today.plusDays(it.toLong()) }
    val dayReg = remember { Roving() }
    // A day outside the row gives -1, which is coerced to 0 so the roving helper gets a valid
    // index even though no day cell is marked.
    val dayIdx = days.indexOf(day).coerceAtLeast(0)
    val dayFocus = dayReg.at(dayIdx)
    Row(
        modifier = Modifier.fillMaxWidth().selectableGroup().roving(
            r = dayReg, chosen = dayIdx, count = windowLen, cols = windowLen,
            onPick = { day = days[it]; bad = null },
        ),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        days.forEachIndexed { i, d ->
            val sel = day == d
            // The first cell names today with its own word instead of a weekday.
            val letter = if (i == 0) stringResource(R.string.rw_today) else weekday(res, d)
            Cell(
                selected = sel,
                focused = kb && dayReg.focused && dayFocus == i,
                modifier = Modifier.weight(1f).height(52.dp),
                label = "$letter ${d.dayOfMonth}",
                onClick = { day = d; bad = null },
            ) { fg ->
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(letter, color = if (sel) fg else c.ink3, style = Today.type.meta.copy(fontSize = 11.sp), maxLines = 1)
                    Text(d.dayOfMonth.toString(), color = fg, style = Today.type.task)
                }
            }
        }
    }

    // Any day past the week opens from here, in a month grid.
    val expandedWord = stringResource(if (expanded) R.string.det_expanded else R.string.det_collapsed)
    Row(
        Modifier.fillMaxWidth().padding(top = 6.dp).focusRing().heightIn(min = 44.dp)
            .semantics(mergeDescendants = false) {
                stateDescription = expandedWord
            }
            .pressClick { expanded = !expanded }
            .padding(horizontal = 2.dp),
        horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
    ) {
        // When the chosen day lies beyond the week row, the link appends that date so the choice
        // stays visible.
        val picked = if (days.contains(day)) "" else " · ${dateChipLabel(res, day, today)}"
        Text(
            stringResource(R.string.det_other_day) + picked,
            color = c.ink2, style = Today.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        Icon(TodayIcon.Down, Modifier.rotate(if (expanded) 180f else 0f), tint = c.ink2, size = 16.dp)
    }
    // Days before today are ignored when picked in the month grid.
    if (expanded) MonthGrid(shown, today, day, null, onMonth = { shown = it }) { d ->
        if (!d.isBefore(today)) { day = d; bad = null }
    }

    PanelLabel(stringResource(R.string.rem_clock))
    val instant = stringResource(R.string.rem_clock_type)
    val ph = stringResource(R.string.det_time_ph)
    var focused by remember { mutableStateOf(false) }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        BasicTextField(
            value = typed,
            onValueChange = { typed = it; bad = null },
            singleLine = true,
            textStyle = Today.type.clock.copy(color = c.ink, fontSize = 30.sp, letterSpacing = 0.sp, textAlign = TextAlign.Center, lineHeight = 38.sp),
            cursorBrush = SolidColor(c.ink),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { applyTyped(zone, nowMs, onSet, typed, { bad = it }, day) }),
            decorationBox = { inner ->
                Box(Modifier.fillMaxWidth().height(48.dp), contentAlignment = Alignment.Center) {
                    // The placeholder shows only while the field is empty and sits under the inner
                    // field in the same box.
                    if (typed.text.isEmpty()) Text(ph, color = c.mute, style = Today.type.clock.copy(fontSize = 30.sp, letterSpacing = 0.sp, lineHeight = 38.sp))
                    inner()
                }
            },
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { focused = it.isFocused }
                .semantics(mergeDescendants = false) { contentDescription = instant },
        )
        // Commits the typed time, as the keyboard's Done does.
        Spacer(Modifier.width(8.dp))
        TextAction(stringResource(R.string.rem_set), enabled = true, onClick = {
            applyTyped(zone, nowMs, onSet, typed, { bad = it }, day)
        })
    }
    // The underline takes the ink colour while the field has focus.
    Hairline(color = if (focused) c.ink else c.hair2)

    // The error uses an assertive live region so it is announced at once. TIME means the text did
    // not parse, and any other value means the moment was not in the future.
    if (bad != null) Text(
        stringResource(if (bad == Bad.TIME) R.string.rem_err_time else R.string.rem_err_past),
        color = c.ink, style = Today.type.body,
        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 8.dp).semantics(mergeDescendants = false) {
            liveRegion = LiveRegionMode.Assertive
        },
    )

    // Hour and minute grids; picking either rewrites the typed field, and the
    // field's own time marks the picked squares.
    val parts = parseTypedTime(typed.text)
    PanelLabel(stringResource(R.string.det_hour))
    val hh = (0..23).map { "%02d".format(Locale.ROOT, it) }
    // Minutes run 00 to 55 in steps of five, giving 12 squares in two rows of 6. The 24 hours fill
    // four rows.
    val mm = (0..55 step 5).map { "%02d".format(Locale.ROOT, it) }
    // The parsed time is used as "HH:mm": take(2) is the hour and takeLast(2) the minute. A minute
    // such as 07 matches no 5-minute square, so indexOf gives -1 and no minute square is marked.
    SquareGrid(hh, 6, hh.indexOf(parts?.take(2))) { i ->
        setPart(typed, { typed = it }, { bad = it }, hour = hh[i], minute = null)
    }
    PanelLabel(stringResource(R.string.det_minute))
    SquareGrid(mm, 6, mm.indexOf(parts?.takeLast(2))) { i ->
        setPart(typed, { typed = it }, { bad = it }, hour = null, minute = mm[i])
    }
}

/** The squares, the custom moment and the summary together, with an optional done foot. */
@Composable
fun RemindPanel(
    task: Task,
    showFoot: Boolean,
    first: FocusRequester,
    nowMs: Long,
    zone: ZoneId,
    onOff: () -> Unit,
    onAt: (Long) -> Unit,
    onDone: () -> Unit,
) {
    // One RemindUi is remembered here so both the squares and the tail see the same customOpen
    // flag.
    val ui = remember { RemindUi() }
    ReminderSquares(task, ui, nowMs, zone, perRow = 3, requester = first, onOff = onOff, onLead = { }, onAt = onAt)
    ReminderTail(task, ui, nowMs, zone, onAt = onAt)
    // The weighted spacer pushes the Done action to the end of the foot.
    if (showFoot) Foot { androidx.compose.foundation.layout.Spacer(Modifier.weight(1f)); TextAction(stringResource(R.string.det_done), enabled = true, onClick = onDone) }
}

/**
 * Builds the moment from the chosen day and the typed time in zone, and reports through onBad and
 * onAt. Exactly one of TIME, PAST or success (null, then onAt) results from each call.
 */
private fun applyTyped(
    zone: ZoneId, nowMs: Long, onAt: (Long) -> Unit,
    typed: TextFieldValue, onBad: (Bad?) -> Unit, day: LocalDate,
) {
    val time = parseTypedTime(typed.text)
    if (time == null) { onBad(Bad.TIME); return }
    // LocalTime.parse needs the "HH:mm" form that parseTypedTime returns. Day 2024-03-10 with
    // "14:30" becomes that local moment in zone, as epoch milliseconds.
    val ms = LocalDateTime.of(day, LocalTime.parse(time)).atZone(zone).toInstant().toEpochMilli()
    // A moment that is not after now would never fire, so it is refused.
    if (ms <= nowMs) { onBad(Bad.PAST); return }
    onBad(null)
    onAt(ms)
}

private fun setPart(
    typed: TextFieldValue, onTyped: (TextFieldValue) -> Unit, onBad: (Bad?) -> Unit, hour: String?, minute: String?,
) {
    // An unparsable field falls back to 09:00, so picking hour 14 on an empty field gives "14:00"
    // and picking minute 30 gives "09:30".
    val cur = parseTypedTime(typed.text) ?: "09:00"
    val next = (hour ?: cur.substring(0, 2)) + ":" + (minute ?: cur.substring(3, 5))
    // The cursor is placed at the end so further typing appends to the rewritten time.
    onTyped(TextFieldValue(next, TextRange(next.length)))
    onBad(null)
}
