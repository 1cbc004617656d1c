package live.today.app.ui.detail

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.core.Clock
import live.today.app.core.TimeGridLayout
import live.today.app.data.FocusSettings
import live.today.app.data.Task
import live.today.app.ui.components.Icon
import live.today.app.ui.components.IconTap
import live.today.app.ui.components.PomoTrack
import live.today.app.ui.components.Scrim
import live.today.app.ui.components.SheetMaxWidth
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.swallowTouches
import live.today.app.ui.isWide
import live.today.app.ui.theme.Today

/**
 * The task's detail sheet: its title, the property chips (each opens its panel, anchored to the
 * chip on wide screens, a bottom card otherwise), the note and the steps. The title and the note
 * are saved when they lose focus and again when the sheet goes away.
 */
@Composable
fun DetailSheet(
    task: Task,
    today: LocalDate,
    focus: FocusSettings,
    cb: DetailCallbacks,
    onClose: () -> Unit,
    clock: Clock,
    zone: ZoneId,
) {
    val c = Today.colors
    val res = LocalContext.current.resources
    val keyboard = keyboardMode()
    val wide = isWide()
    val scope = rememberCoroutineScope()
    val focusManager = LocalFocusManager.current
    val nowMs = clock.now()

    // The task the sheet shows now, read by the save on leave.
    val mine = remember { arrayOf(task) }
    SideEffect { mine[0] = task }
    val name = remember(task.id) { mutableStateOf(task.title) }
    val note = remember(task.id) { mutableStateOf(task.note) }
    val savedNote = remember(task.id) { mutableStateOf(task.note) }
    // A note still loading arrives later; it is taken unless something was typed meanwhile.
    LaunchedEffect(task.id, task.noteKnown) {
        if (task.noteKnown && note.value == savedNote.value) {
            note.value = task.note
            savedNote.value = task.note
        }
    }
    DisposableEffect(task.id) { DetailDisposer(mine, cb, name, note, savedNote) }

    val open = remember { mutableStateOf<Opened?>(null) }
    val restoreTo = remember { mutableStateOf<Panel?>(null) }
    val remFocus = remember { mutableStateOf(false) }
    val anchors = remember { Anchors() }
    val first = remember { FocusRequester() }
    val stepText = remember { mutableStateOf("") }
    val stepBusy = remember { mutableStateOf(false) }
    val stepFocus = remember { FocusRequester() }
    val stepBring = remember { BringIntoViewRequester() }
    val jumpToSteps: () -> Unit = { scope.launch { jumpToStep(stepBring, stepFocus) } }

    val ruleRoot = task.isRule
    val plan = task.pomodoros ?: 0
    val remind = remindOf(task)
    // The chips the task has; a property not set is offered by the add chip instead.
    val has = buildSet {
        if (!ruleRoot && task.day != null) add(Panel.DATE)
        if (task.time != null || (ruleRoot && task.remindOffsetMin != null)) add(Panel.TIME)
        if (!ruleRoot && task.time == null && remind is Remind.At) add(Panel.REMIND)
        if (task.repeat.isNotEmpty()) add(Panel.REPEAT)
        if (task.category != null) add(Panel.CATEGORY)
        if (task.countsAsRest) add(Panel.REST)
        if (plan > 0) add(Panel.POMO)
    }
    // A time needs a date first, except on a rule, which has no date.
    val timeOk = ruleRoot || task.day != null
    val missing = buildList {
        if (!ruleRoot && Panel.DATE !in has) add(Missing(Panel.DATE, TodayIcon.Calendar, res.getString(R.string.det_date)))
        if (Panel.TIME !in has) add(
            Missing(Panel.TIME, TodayIcon.Clock, res.getString(R.string.det_time), timeOk,
                if (timeOk) null else res.getString(R.string.det_date_first))
        )
        if (Panel.TIME !in has && Panel.REMIND !in has) add(
            Missing(if (ruleRoot) Panel.TIME else Panel.REMIND, TodayIcon.Bell, res.getString(R.string.det_reminder))
        )
        if (Panel.REPEAT !in has) add(Missing(Panel.REPEAT, TodayIcon.Repeats, res.getString(R.string.det_rep)))
        if (Panel.CATEGORY !in has) add(Missing(Panel.CATEGORY, TodayIcon.Tag, res.getString(R.string.det_cat)))
        if (Panel.REST !in has) add(
            Missing(Panel.REST, TodayIcon.Rest, res.getString(R.string.det_rest), note = res.getString(R.string.det_rest_sub))
        )
        if (Panel.POMO !in has) add(Missing(Panel.POMO, TodayIcon.Grid, res.getString(R.string.det_pomo)))
        if (task.steps.isEmpty()) add(Missing(null, TodayIcon.Items, res.getString(R.string.det_steps)))
    }

    val close: (Boolean) -> Unit = { refocus -> closeDetailSheet(keyboard, open, restoreTo, refocus) }
    // After a pick the panel stays a moment, so the choice is seen, then closes.
    val closeSoon: () -> Unit = { scope.launch { detailSheetCloseJob(keyboard, open, restoreTo) } }
    // An opened panel takes the keyboard focus; a closed one gives it back to its chip.
    LaunchedEffect(open.value) { if (open.value != null && keyboard) first.tryFocus() }
    LaunchedEffect(restoreTo.value) {
        val p = restoreTo.value ?: return@LaunchedEffect
        anchors.focus.getValue(p).tryFocus()
        restoreTo.value = null
    }
    val submitStep: () -> Unit = {
        val t = stepText.value.trim()
        if (t.isNotEmpty() && !stepBusy.value) {
            stepBusy.value = true
            scope.launch { stepsSubmitJob({ cb.onAddStep(task, it) }, t, stepText, stepBusy) }
        }
    }

    // A press outside an anchored panel and its chip closes the panel.
    val rootPos = remember { Holder(Offset.Zero) }
    val popBounds = remember { Holder(Rect.Zero) }
    val anchorNow = rememberUpdatedState({ o: Opened -> anchors.bounds[o.opener] })
    val closeNow = rememberUpdatedState(close)
    BackHandler(onBack = onClose)
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { rootPos.value = it.positionInRoot() }
            .then(
                if (wide) Modifier.pointerInput(Unit) {
                    awaitEachGesture { detailSheetTapHandler(rootPos, popBounds, open, anchorNow, closeNow) }
                } else Modifier
            ),
    ) {
        Scrim(onClose)
        val sheetTitle = stringResource(R.string.det_chip)
        val maxH = (LocalConfiguration.current.screenHeightDp * 0.9f).dp
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .widthIn(max = SheetMaxWidth).fillMaxWidth()
                .imePadding().navigationBarsPadding()
                .heightIn(max = maxH)
                .shadow(16.dp).background(c.surface).swallowTouches()
                .semantics { paneTitle = sheetTitle }
                .verticalScroll(rememberScrollState())
                .padding(start = 20.dp, end = 8.dp, top = 8.dp, bottom = 20.dp),
        ) {
            if (task.crumb.isNotEmpty()) Text(
                task.crumb.joinToString(" / "), color = c.ink3, style = Today.type.meta,
                maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp),
            )
            // Title, then the more menu and close.
            Row(verticalAlignment = Alignment.CenterVertically) {
                val titleLabel = stringResource(R.string.det_title)
                BasicTextField(
                    name.value, { name.value = it.replace("\n", "") },
                    Modifier.weight(1f)
                        .onFocusChanged { if (!it.isFocused) cb.onRename(task, name.value) }
                        .semantics { contentDescription = titleLabel },
                    textStyle = Today.type.taskBig.copy(color = c.ink),
                    keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { focusManager.clearFocus() }),
                    cursorBrush = SolidColor(c.ink),
                )
                IconTap(TodayIcon.More, stringResource(R.string.det_more), Modifier.anchorOf(anchors, Panel.MORE), c.ink2) {
                    togglePanel(open, has, keyboard, restoreTo, Panel.MORE)
                }
                IconTap(TodayIcon.Close, stringResource(R.string.close), tint = c.ink2, onClick = onClose)
            }
            FlowRow(
                Modifier.fillMaxWidth().padding(top = 8.dp, end = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                DetailSheetFlowRowContent(
                    task, has, ruleRoot, res, nowMs, zone, open.value?.opener, anchors, open, keyboard,
                    remFocus, plan, focus, task.inRule, jumpToSteps, missing, today, restoreTo,
                )
            }

            // Note: saved when it loses focus and when the sheet goes away.
            PanelLabel(stringResource(R.string.det_note))
            val noteHint = stringResource(if (task.noteKnown) R.string.det_note_ph else R.string.det_note_loading)
            BasicTextField(
                note.value, { note.value = it },
                Modifier.fillMaxWidth().padding(end = 12.dp)
                    .onFocusChanged {
                        if (!it.isFocused && note.value != savedNote.value) {
                            cb.onNote(task, note.value)
                            savedNote.value = note.value
                        }
                    }
                    .semantics { contentDescription = noteHint },
                enabled = task.noteKnown,
                textStyle = Today.type.body.copy(color = c.ink),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                cursorBrush = SolidColor(c.ink),
                decorationBox = { inner ->
                    Box(Modifier.fillMaxWidth().heightIn(min = 44.dp), contentAlignment = Alignment.TopStart) {
                        if (note.value.isEmpty()) Text(noteHint, color = c.ink3, style = Today.type.body)
                        inner()
                    }
                },
            )
            noteCountText(res, note.value)?.let {
                Text(it, color = c.ink3, style = Today.type.meta, modifier = Modifier.padding(top = 4.dp))
            }

            // Steps, then the field that adds one.
            PanelLabel(stringResource(R.string.det_steps))
            val stepDone = stringResource(R.string.det_step_done)
            task.steps.forEach { s ->
                Row(Modifier.fillMaxWidth().heightIn(min = 36.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (s.isDone) Icon(TodayIcon.Check, tint = c.ink3, size = 14.dp, contentDescription = stepDone)
                    else Spacer(Modifier.width(14.dp))
                    Text(
                        s.title, color = if (s.isDone) c.ink3 else c.ink, style = Today.type.step,
                        maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 10.dp),
                    )
                }
            }
            val stepHint = stringResource(R.string.det_add_step_ph)
            Row(Modifier.fillMaxWidth().padding(top = 4.dp, end = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(
                    Modifier.weight(1f).heightIn(min = 44.dp).border(1.dp, c.hair2).padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (stepText.value.isEmpty()) Text(stepHint, color = c.ink3, style = Today.type.task)
                    BasicTextField(
                        stepText.value, { stepText.value = it.replace("\n", "") },
                        Modifier.fillMaxWidth().focusRequester(stepFocus).bringIntoViewRequester(stepBring)
                            .semantics { contentDescription = stepHint },
                        textStyle = Today.type.task.copy(color = c.ink),
                        keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences, imeAction = ImeAction.Done),
                        keyboardActions = KeyboardActions(onDone = { submitStep() }),
                        singleLine = true,
                        cursorBrush = SolidColor(c.ink),
                    )
                }
                TextAction(stringResource(R.string.det_add), enabled = stepText.value.isNotBlank() && !stepBusy.value, onClick = submitStep)
            }
        }

        val o = open.value
        if (o != null) {
            PanelFrame(
                wide, panelTitle(o.kind), anchors.bounds[o.opener], panelWidth(o.kind), close,
                { popBounds.value = it },
            ) {
                when (o.kind) {
                    Panel.DATE -> DatePanel(task, today, first) { d -> cb.onDay(task, d); closeSoon() }
                    Panel.TIME -> if (ruleRoot) RuleTimePanel(
                        task, wide, first, remFocus.value,
                        { cb.onTime(task, it) }, { cb.onRuleRemind(task, it) }, { cb.onRuleRemindAt(task, it) }, { close(true) },
                    ) else TimePanel(
                        task, wide, first, nowMs, zone,
                        { cb.onTime(task, it) }, { cb.onRemind(task, it) }, { cb.onRemindAt(task, it) }, { close(true) },
                    )
                    Panel.REMIND -> RemindPanel(
                        task, wide, first, nowMs, zone, { cb.onRemind(task, null) }, { cb.onRemindAt(task, it) }, { close(true) },
                    )
                    Panel.REPEAT -> {
                        // Stopping a rule, or a run of one, stops the rule itself (with its undo).
                        val rule = if (ruleRoot) task else task.seriesId?.let { task.copy(id = it) }
                        RepeatPanel(task, wide, first, { days ->
                            if (days.isEmpty() && rule != null) {
                                cb.onStopRepeat(rule)
                                if (ruleRoot) onClose()
                            } else cb.onRepeat(task, days)
                        }, { close(true) })
                        val ruleId = task.seriesId
                        if (!ruleRoot && ruleId != null) Foot {
                            TextAction(stringResource(R.string.rep_title)) { cb.onOpenRule(ruleId) }
                        }
                    }
                    Panel.CATEGORY -> CategoryPanel(
                        task, first,
                        { cb.onCategory(task, it); closeSoon() },
                        // Picking the current category again clears it.
                        { task.category?.let { cb.onCategory(task, it) }; closeSoon() },
                        { close(true) },
                    )
                    Panel.REST -> RestPanel(task, first) { cb.onRest(task, false); closeSoon() }
                    // A timed task's plan sets its length, which the plan follows.
                    Panel.POMO -> PomoTrack(plan, task.pomosDone, focus, { n ->
                        if (task.time != null && n > 0) cb.onDuration(task, n * TimeGridLayout.POMO_MIN)
                        else cb.onPlan(task, n)
                    }, Modifier.padding(top = 4.dp, bottom = 4.dp), onRelease = closeSoon)
                    Panel.ADD -> AddMenu(missing, first) { m ->
                        when (m.panel) {
                            null -> {
                                close(false)
                                // The menu still holds the focus and lets none leave it, so it lets go first.
                                focusManager.clearFocus(force = true)
                                jumpToSteps()
                            }
                            Panel.REST -> {
                                cb.onRest(task, true)
                                close(true)
                            }
                            else -> {
                                remFocus.value = m.icon == TodayIcon.Bell
                                open.value = Opened(m.panel, Panel.ADD)
                            }
                        }
                    }
                    Panel.MORE -> MoreMenu(first) {
                        cb.onDelete(task)
                        onClose()
                    }
                }
            }
        }
    }
}

/** The title a panel's frame carries. */
@Composable
private fun panelTitle(p: Panel): String = stringResource(
    when (p) {
        Panel.DATE -> R.string.det_date
        Panel.TIME -> R.string.det_time_rem
        Panel.REMIND -> R.string.det_reminder
        Panel.REPEAT -> R.string.det_rep
        Panel.CATEGORY -> R.string.det_cat
        Panel.REST -> R.string.det_rest
        Panel.POMO -> R.string.det_pomo
        Panel.ADD -> R.string.det_add_prop
        Panel.MORE -> R.string.det_more
    }
)

/** A property chip: its [icon], the value as [label]; [text] names the property for screen readers. */
@Composable
fun PropChip(
    icon: TodayIcon?,
    label: String,
    text: String?,
    selected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    val c = Today.colors
    val fg = if (selected) c.surface else c.ink
    Row(
        modifier
            .focusRing()
            .heightIn(min = 36.dp)
            .then(if (selected) Modifier.background(c.ink) else Modifier.border(1.dp, c.hair2))
            .semantics { this.selected = selected }
            .pressClick(label = text?.let { "$it, $label" }, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(icon, tint = fg, size = 14.dp)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = fg, style = Today.type.meta.copy(fontSize = 13.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The add chip: a plus and the properties not set yet, [label] joined. */
@Composable
fun AddChip(label: String, selected: Boolean, modifier: Modifier, onClick: () -> Unit) =
    PropChip(TodayIcon.Plus, label, stringResource(R.string.det_add), selected, modifier, onClick)

/** Opens panel [p] from its own chip, or closes it when it is the one shown. */
internal fun togglePanel(
    open: MutableState<Opened?>,
    has: Set<Panel>,
    keyboard: Boolean,
    restoreTo: MutableState<Panel?>,
    p: Panel,
) {
    // Every chip in [has], and the add and more buttons, anchor their own panel.
    if (open.value?.kind == p) closeDetailSheet(keyboard, open, restoreTo, true)
    else open.value = Opened(p, p)
}

/** A chip's toggle: the time panel opened from a chip starts on the time, not the reminder. */
internal fun detailSheetToggle(
    open: MutableState<Opened?>,
    has: Set<Panel>,
    keyboard: Boolean,
    restoreTo: MutableState<Panel?>,
    remFocus: MutableState<Boolean>,
    p: Panel,
) {
    remFocus.value = false
    togglePanel(open, has, keyboard, restoreTo, p)
}

/** Closes the shown panel; with [refocus], a keyboard user's focus goes back to the chip that
 *  opened it. */
internal fun closeDetailSheet(
    keyboard: Boolean,
    open: MutableState<Opened?>,
    restoreTo: MutableState<Panel?>,
    refocus: Boolean,
) {
    val o = open.value ?: return
    open.value = null
    if (keyboard && refocus) restoreTo.value = o.opener
}
