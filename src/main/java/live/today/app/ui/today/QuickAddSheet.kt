/*
 * Shows a bottom sheet over a scrim where the user types a task title, picks a day with chips or a
 * date dialog, and saves through the suspend `create` callback. Local Compose state decides a
 * mode: single entries, typing a parent, or stacking steps under that parent. The first successful
 * create in multi-step mode stores the returned id in `pair`, and later creates pass that id as
 * the parent. `commitStep` closes a stack into the `done` recap. `submit` guards against double
 * saves with `saving`, clears the field only on success and keeps focus in the text field between
 * entries.
 */
package live.today.app.ui.today

import android.app.DatePickerDialog
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.ui.dayTitle
import live.today.app.ui.theme.Today
import live.today.app.ui.weekday
import live.today.app.ui.components.Chip
import live.today.app.ui.components.Icon
import live.today.app.ui.components.IconChip
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.Scrim
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.SheetMaxWidth
import live.today.app.ui.components.swallowTouches

// Quick add: a bottom sheet for typing a new task and picking its day. A multi-step mode
// turns the first entry into a parent and every further entry into a step under it.
@Composable
fun QuickAddSheet(
    date: LocalDate?,
    today: LocalDate,
    create: suspend (String, LocalDate?, String?) -> String?,
    onClose: () -> Unit,
    focusOnLaunch: Boolean = true,
    initialTitle: String = "",
) {
    val c = Today.colors
    // `res` and `context` both come from the same `LocalContext`; `res` formats labels and
    // plurals, while `context` is needed to build the date dialog.
    val res = LocalContext.current.resources
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    // Starts from `initialTitle`; after each successful save it is reset to the empty string.
    var title by remember { mutableStateOf(initialTitle) }
    // Starts from the `date` argument and is the date used in modes 0 and 1; chip picks only reach
    // it through `setShowDate` outside mode 2.
    var selectedDate by remember { mutableStateOf(date) }
    // "<day title> · <weekday>" for a date, otherwise the given fallback text.
    fun quickAddLabel(fallback: String, resources: Resources, date: LocalDate?): String {
        return if (date != null) dayTitle(resources, date) + " \u00b7 " + weekday(resources, date) else fallback
    }

    // Multi-step mode: the first entry becomes the parent, every later entry a step under it.
    var multiMode by remember { mutableStateOf(false) }
    // Becoming non-null is what moves `mode` from 1 to 2; `commitStep` sets it back to null.
    var pair by remember { mutableStateOf<Pair<String, String>?>(null) } // parent: id, title
    // Copied from `selectedDate` when the parent is created, so later chip changes do not alter
    // the date shown beside the parent or in its recap line.
    var pairDate by remember { mutableStateOf<LocalDate?>(null) }
    // `commitStep` does not reset this, so a later stack starts with the previous stack's step
    // date.
    var stepDate by remember { mutableStateOf<LocalDate?>(null) } // the date the steps get
    // Titles of steps created under the current parent, in creation order; they are numbered in
    // the stack view and counted by `commitStep`.
    val steps = remember { mutableStateListOf<String>() }
    // Finished entries and stacks, shown as a recap beneath the header.
    val done = remember { mutableStateListOf<Pair<String, LocalDate?>>() }
    // True while a create call is in flight; it blocks a second `submit` and disables the add
    // button.
    var saving by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Passed to the toggle together with `indication = null`, so pressing the toggle shows no
    // ripple.
    val altHold = remember { MutableInteractionSource() }
    // System back calls `onClose` directly, without running `commitStep` first.
    BackHandler(onBack = onClose)
    // `LaunchedEffect(Unit)` runs once when the sheet first composes, so focus is requested only
    // on open, not on every recomposition.
    if (focusOnLaunch) LaunchedEffect(Unit) { focusRequester.requestFocus() }

    // ── 0 single · 1 parent typing · 2 stacking steps ──
    val mode = when {
        // With multi-step off the mode is always 0, whatever `pair` holds.
        !multiMode -> 0
        pair == null -> 1
        else -> 2
    }
    // The shown date belongs to the steps in mode 2 and to the task otherwise.
    val showDate = if (mode == 2) stepDate else selectedDate
    // In mode 2 a chip pick changes only the step date and leaves `selectedDate` as it was, and
    // the other way round in modes 0 and 1.
    val setShowDate: (LocalDate?) -> Unit = { if (mode == 2) stepDate = it else selectedDate = it }
    // Used both as the header fallback when no date is set and as the label of the first chip.
    val dateLabel = stringResource(if (mode == 2) R.string.qa_follow else R.string.qa_none)

    // Ends the open stack: records the parent's title with its step count and date, then
    // leaves multi-step mode.
    val commitStep: () -> Unit = {
        pair?.let { (_, what) ->
            val n = steps.size
            // This string shadows the `steps` list inside the `let`; for n = 3 it is the plural
            // form for 3. The `steps.clear()` below lies outside the `let` and so acts on the
            // list.
            val steps = res.getQuantityString(R.plurals.qa_steps_n, n, n)
            done.add("$what \u00b7 $steps" to pairDate)
        }
        pair = null; steps.clear()
        multiMode = false
    }
    // Uses the trimmed title: "  Buy milk " is created as "Buy milk", and a blank title returns
    // without doing anything.
    val submit: () -> Unit = submit@{
        val parentAgain = title.trim()
        if (parentAgain.isEmpty() || saving) return@submit
        saving = true
        // Which branch runs depends on the `mode` seen by the composition that built this lambda.
        scope.launch {
            try {
                when (mode) {
                    1 -> {
                        // The returned id is kept as the parent for later steps; a null third
                        // argument means no parent. A null id means the create failed and the
                        // text stays for a retry.
                        val id = create(parentAgain, selectedDate, null) ?: return@launch
                        // Setting `pair` switches the sheet to mode 2 on the next recomposition,
                        // so the next entry becomes a step.
                        pair = id to parentAgain
                        pairDate = selectedDate
                    }
                    2 -> {
                        // Steps take `stepDate` and the parent's id. On failure the step is not
                        // added and the text stays.
                        create(parentAgain, stepDate, pair?.first) ?: return@launch
                        steps.add(parentAgain)
                    }
                    else -> {
                        create(parentAgain, selectedDate, null) ?: return@launch
                        // Single entries go straight into the recap with the date they were saved
                        // under.
                        done.add(parentAgain to selectedDate)
                    }
                }
                // Reached only after a successful create. Clearing the text and refocusing lets
                // the next entry be typed at once.
                title = ""
                focusRequester.requestFocus()
            } finally {
                // Runs on the early `return@launch` paths and on exceptions too, so the add button
                // is enabled again after a failure.
                saving = false
            }
        }
    }

    val sheetTitle = stringResource(R.string.add_task)
    val surfaceColor = c.surface
    // The box fills the screen so the scrim behind the panel covers everything; the panel itself
    // is pinned to the bottom.
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Tapping outside the panel closes the sheet through `onClose`.
        Scrim(onClose)
        // swallowTouches: taps on the panel must not reach the scrim and close the sheet.
        Column(Modifier
            .align(Alignment.BottomCenter)
            .widthIn(max = SheetMaxWidth).fillMaxWidth()
            .imePadding().navigationBarsPadding()
            .shadow(16.dp).background(surfaceColor).swallowTouches()
            .semantics { paneTitle = sheetTitle }
            .padding(start = 12.dp, end = 4.dp, top = 4.dp, bottom = 12.dp)) {
            // header: where the entry lands, the multi-step toggle and close
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(if (mode == 2) R.string.qa_step_to else R.string.qa_to), Modifier, c.ink3, style = Today.type.meta)
                // With a date set this reads as day title, middle dot, weekday; with none it shows
                // `dateLabel`. Long text is cut to one line with an ellipsis.
                Text(quickAddLabel(dateLabel, res, showDate), Modifier.padding(start = 8.dp).weight(1f), c.ink, style = Today.type.meta.copy(fontSize = 13.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Multi-step toggle: filled while on, outlined while off.
                Box(Modifier
                    .heightIn(min = 32.dp)
                    .then(if (multiMode) Modifier.background(c.ink) else Modifier.border(1.dp, c.hair2))
                    .toggleable(value = multiMode, interactionSource = altHold, indication = null, role = Role.Switch) { checked ->
                        multiMode = checked
                        // Turning the toggle on only sets `multiMode`, which gives mode 1 because
                        // `pair` is still null.
                        if (!checked) commitStep() // turning it off ends the open stack
                    }
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                    contentAlignment = Alignment.Center) {
                    // The label's color flips to the surface color on the filled background, so it
                    // stays readable in both states.
                    Text(stringResource(R.string.qa_multi), Modifier, if (multiMode) c.surface else c.ink2, style = Today.type.meta)
                }
                IconTap(TodayIcon.Close, stringResource(R.string.close), onClick = onClose, tint = c.ink2)
            }
            when {
                // the stack being assembled: parent, its date, and the numbered steps
                mode == 2 && pair != null -> Column(Modifier.fillMaxWidth().padding(end = 8.dp, top = 4.dp).border(1.dp, c.hair2).padding(start = 12.dp, top = 4.dp, bottom = 8.dp)) {
                    val bigTask = Today.type.taskBig
                    val taskDate = pairDate?.let { dayTitle(res, it) }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // `fill = false` lets the parent title take only the width it needs, and
                        // the weighted date text takes the rest of the row.
                        Text(pair?.second ?: "", Modifier.weight(1f, fill = false), c.ink, style = bigTask, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text(taskDate ?: stringResource(R.string.qa_none), Modifier.padding(start = 8.dp).weight(1f), c.ink3, style = Today.type.meta)
                        // Calls the same `commitStep` as turning the toggle off, so both ways of
                        // ending the stack record the same recap line.
                        IconTap(TodayIcon.Close, stringResource(R.string.qa_end_multi), onClick = commitStep, tint = c.ink3)
                    }
                    // Numbering starts at 1, so the first step reads "1. ...".
                    steps.forEachIndexed { i, t ->
                        Text("${i + 1}. $t", Modifier.padding(start = 10.dp, top = 2.dp), c.ink2, style = Today.type.step, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // recap of the newest three finished entries
                done.isNotEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 2.dp, end = 8.dp, bottom = 4.dp)) {
                    // Shows at most the last three entries, oldest of them first: with five
                    // entries, the third to the fifth are shown.
                    done.takeLast(3).forEach { (what, day) ->
                        Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                            Icon(TodayIcon.Check, Modifier, c.ink3, 14.dp, stringResource(R.string.qa_added))
                            Text(what, Modifier.padding(start = 8.dp).weight(1f, fill = false), c.ink2, style = Today.type.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // An entry saved without a date is tagged with the `qa_none` text.
                            val tag = day?.let { dayTitle(res, it) } ?: stringResource(R.string.qa_none)
                            Text(tag, Modifier.padding(start = 8.dp), c.ink3, style = Today.type.meta)
                        }
                    }
                }
            }
            val placeholder = stringResource(when (mode) { 1 -> R.string.qa_parent_ph; 2 -> R.string.qa_step_ph; else -> R.string.qa_ph })
            Row(Modifier.fillMaxWidth().padding(top = 6.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f).heightIn(min = 44.dp).border(1.dp, c.hair2).padding(horizontal = 12.dp, vertical = 10.dp), contentAlignment = Alignment.CenterStart) {
                    // The placeholder is drawn underneath the text field and only while the field
                    // is empty, because `BasicTextField` has no placeholder of its own.
                    if (title.isEmpty()) Text(placeholder, Modifier, c.ink3, style = Today.type.task.copy(fontSize = 16.sp))
                    // The placeholder text is also set as the field's content description, so
                    // screen readers announce the field the same way in every mode.
                    BasicTextField(title, { title = it }, Modifier.fillMaxWidth().focusRequester(focusRequester).semantics { contentDescription = placeholder },
                        textStyle = Today.type.task.copy(color = c.ink, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submit() }), singleLine = true, cursorBrush = SolidColor(c.ink))
                }
                val label = stringResource(R.string.qa_add)
                // Enabled only when the title has non-blank text and no save is running; the
                // keyboard's Done action calls the same `submit`.
                InkButton(label, Modifier.padding(start = 8.dp), title.isNotBlank() && !saving, onClick = { submit() })
            }
            // one row: date chips that scroll sideways rather than wrap
            Row(
                Modifier.fillMaxWidth().padding(top = 10.dp)
                    .horizontalScroll(rememberScrollState())
                    .padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Selected when the shown date is null; in mode 2 it carries the `qa_follow` label
                // instead of `qa_none`.
                Chip(dateLabel, showDate == null, onClick = { setShowDate(null) })
                Chip(stringResource(R.string.qa_today), showDate == today, onClick = { setShowDate(today) })
                // Tomorrow is `today.plusDays(1)`, so it comes from the `today` argument and not
                // from the system clock.
                Chip(stringResource(R.string.qa_tomorrow), showDate == today.plusDays(1), onClick = { setShowDate(today.plusDays(1)) })
                // Past dates stay pickable. Highlights when the date is neither today nor tomorrow.
                val picked = showDate != null && showDate != today && showDate != today.plusDays(1)
                // The dialog opens on the shown date, or on today if none is set. Its months are
                // zero-based, so March (`monthValue` 3) is passed as 2, and a pick with m = 2 is
                // turned back into March by `m + 1`.
                IconChip(TodayIcon.Calendar, stringResource(R.string.qa_pick), picked, onClick = {
                    val current = showDate ?: today
                    // The dialog theme follows the app's dark or light colors.
                    DatePickerDialog(
                        context,
                        if (c.isDark) R.style.Theme_Today_DatePicker_Dark else R.style.Theme_Today_DatePicker_Light,
                        { _, y, m, d -> setShowDate(LocalDate.of(y, m + 1, d)) },
                        current.year, current.monthValue - 1, current.dayOfMonth,
                    ).show()
                })
            }
        }
    }
}
