/*
 * Renders the time and reminder panel for a task rule and turns each pick into a callback.
 * RuleTimePanel lays out a time picker and a reminder column, side by side when wide and stacked
 * otherwise. Below them come an optional custom-offset picker, a summary that screen readers
 * announce, and a footer. RuleRemindSquares builds the reminder menu and maps a chosen index to
 * off, a preset lead, or toggling the custom picker. HmPicker keeps a local text buffer with a
 * dirty flag and reports only parsed times that differ from the current value, committing pending
 * typing on Done or when it leaves composition.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.theme.Today

// 「HH:MM」→ 当天的分钟数。
fun minutesOfHm(hm: String): Int = hm.substring(0, 2).toInt() * 60 + hm.substring(3, 5).toInt()

// 行规则的时间 + 提醒面板。
// 宽屏双列（时间 | 分隔线 | 提醒）+ 脚行；窄屏堆叠。
@Composable
fun RuleTimePanel(
    task: Task,
    wide: Boolean,
    first: FocusRequester,
    focusRem: Boolean,
    onTime: (String?) -> Unit,
    onRemind: (Int?) -> Unit,
    onRemindAt: (Int) -> Unit,
    onDone: () -> Unit,
) {
    val c = Today.colors
    val ctx = LocalContext.current
    val res = ctx.resources
    // lead is the custom reminder offset in minutes; null means no custom offset is set, and this
    // decides which picker value and cell are selected below.
    val lead = task.remindOffsetMin
    // 「自选」展开 = 本地状态，不落后端。
    var picking by remember { mutableStateOf(focusRem && task.time == null) }

    // onTime fires only when the picked value differs from task.time, so re-picking the current
    // time sends nothing.
    val timeCol: @Composable () -> Unit = {
        // 首个焦点：focusRem 时交给提醒列，否则落在时间录入框。
        HmPicker(task.time, stringResource(R.string.det_time_type), if (focusRem) null else first, true,
            { if (it != task.time) onTime(it) }, onDone)
    }
    // cols is 1 in the narrow wide-layout column and 3 when stacked. Every reminder choice closes
    // the custom picker before calling onRemind, while the last cell flips it.
    val remCol: @Composable (Int) -> Unit = { cols ->
        PanelLabel(stringResource(R.string.det_reminder), wide)
        RuleRemindSquares(task, picking, cols, if (focusRem) first else null,
            onPickPending = { picking = false; onRemind(null) },
            onRemindAt = { picking = false; onRemind(it) },
            onToggle = { picking = !picking })
    }

    if (wide) {
        // IntrinsicSize.Min gives the row a definite height, so the 1dp divider's fillMaxHeight
        // matches the taller column.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Column(Modifier.weight(1f).padding(end = 14.dp)) { timeCol() }
            Box(Modifier.width(1.dp).fillMaxHeight().background(c.hair))
            Column(Modifier.width(146.dp).padding(start = 14.dp)) { remCol(1) }
        }
    } else {
        timeCol()
        remCol(3)
    }

    // 自选 = 用时钟精挑提醒时刻（一天之内的偏移）。
    if (picking) {
        PanelLabel(stringResource(R.string.rule_rem_pick))
        // Only an offset within one day (0..1439) preselects a clock value; a null lead, or one
        // like 1500, leaves the picker unselected.
        val selHm = if (lead != null && lead in 0..1439) hmOfMinutes(lead) else null
        // A picked time goes back to minutes through minutesOfHm, e.g. "07:45" gives 7*60+45 =
        // 465. onRemindAt fires only if that differs from the current offset, and Done closes the
        // picker.
        HmPicker(selHm, stringResource(R.string.rule_rem_type), null, false,
            { hm -> minutesOfHm(hm).let { m -> if (lead == null || m != lead) onRemindAt(m) } },
            { picking = false })
    }
    // 摘要即反馈：liveRegion 让读屏播报变化。
    Text(
        ruleRemindSummary(res, task),
        modifier = Modifier.fillMaxWidth().padding(start = 2.dp, top = 12.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = c.ink2, style = Today.type.meta.copy(fontSize = 12.5.sp, lineHeight = 18.sp),
    )
    // The footer appears when there is a time to clear or when the wide layout needs its Done
    // button; clearing sends null and then finishes.
    if (task.time != null || wide) {
        Foot {
            if (task.time != null) TextAction(stringResource(R.string.time_clear), onClick = { onTime(null); onDone() })
            // The spacer keeps Done at the right end even when the clear action is absent.
            Spacer(Modifier.weight(1f))
            if (wide) TextAction(stringResource(R.string.det_done), primary = true, onClick = onDone)
        }
    }
}

/** 提醒方块：关 · 各档提前量（仅有时间时）· 自选偏移一格；选中态由当前提醒设置决定。 */
@Composable
private fun RuleRemindSquares(
    task: Task, picking: Boolean, cols: Int, first: FocusRequester?,
    onPickPending: () -> Unit, onRemindAt: (Int) -> Unit, onToggle: () -> Unit,
) {
    val keyboard = keyboardMode()
    val ctx = LocalContext.current
    val res = ctx.resources
    val lead = task.remindOffsetMin
    // Preset leads are offered only when the task has a time; without one the menu is just off
    // plus the custom cell.
    val leads: List<Int> = if (task.time != null) LEADS.filterNotNull() else emptyList()
    // 方块就是菜单：关 · leads · 末格自选（有偏移时显示其值并带「改」提示）。
    val plan: List<Pair<String, String?>> = buildList {
        // Each entry is a caption and an optional second line; only the custom cell carries a
        // second line, and only when an offset exists.
        add(res.getString(R.string.rem_off) to null)
        leads.forEach { add(leadLabel(res, it, true) to null) }
        add(
            if (lead != null) offsetLabel(res, lead) to res.getString(R.string.rule_rem_change)
            else res.getString(R.string.rule_rem_pick) to null,
        )
    }
    // A preset match is looked up only when reminding without a custom offset; a remindBefore
    // absent from leads gives -1.
    val leadIdx = if (task.remind && lead == null) leads.indexOf(task.remindBefore) else -1
    // With three leads the plan has five cells. A custom offset selects 4, and a remindBefore
    // equal to leads[1] selects 2. Reminding with a time but no matching lead selects nothing
    // (-1); every other case selects off (0).
    val curIdx = when {
        lead != null -> plan.lastIndex // 自选偏移常驻它自己那一格
        leadIdx >= 0 -> leadIdx + 1
        task.remind && task.time != null -> -1
        else -> 0
    }
    // 首格关提醒，末格切换自选，其余按对应提前量。
    val onPick: (Int) -> Unit = { idx ->
        when (idx) {
            // The plan always holds at least the off cell and the custom cell, so index 0 and
            // lastIndex never coincide.
            0 -> onPickPending()
            plan.lastIndex -> onToggle()
            else -> onRemindAt(leads[idx - 1])
        }
    }
    val roving = remember { Roving() }
    // When curIdx is -1, keyboard navigation starts from the first cell.
    val start = curIdx.coerceAtLeast(0)
    val activeIdx = roving.at(start)
    val showCaption = lead != null // 自选方块带值时加高
    Column(
        Modifier.fillMaxWidth().selectableGroup().roving(roving, start, plan.size, cols, first, onPick = onPick),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Cells fill row by row, so r*cols+i follows plan order; with cols 3, row 1 and i 1 give
        // index 4.
        plan.chunked(cols).forEachIndexed { r, chunk ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                chunk.forEachIndexed { i, (cap, valTxt) ->
                    val idx = r * cols + i
                    // 选中 = 当前档；正在自选且尚无偏移时，末格也算选中。
                    val sel = idx == curIdx || (idx == plan.lastIndex && picking && lead == null)
                    // A focus mark is drawn only when keyboardMode() reports keyboard use, the
                    // group holds focus and this cell is the active one.
                    val focused = keyboard && roving.focused && activeIdx == idx
                    // All cells grow to 52dp when a custom offset exists, so rows stay even. The
                    // accessibility text joins caption and value only for the cell that has a
                    // value; the others pass null.
                    Cell(sel, focused, Modifier.weight(1f).height(if (showCaption) 52.dp else 42.dp),
                        valTxt?.let { "$cap, $it" }, onClick = { onPick(idx) }) { ink ->
                        Column(Modifier.fillMaxWidth().padding(horizontal = 4.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(cap, color = ink, textAlign = TextAlign.Center, maxLines = 1, overflow = TextOverflow.Ellipsis,
                                style = Today.type.body.copy(fontSize = 14.sp, fontFeatureSettings = "tnum"))
                            if (valTxt != null) Text(valTxt, color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis, style = Today.type.meta.copy(fontSize = 11.sp))
                        }
                    }
                }
                // Five cells in three columns leave a second row of two, which gets one spacer so
                // the cell widths match the first row.
                repeat(cols - chunk.size) { Spacer(Modifier.weight(1f)) } // 补齐一行
            }
        }
    }
}

/**
 * 时间选择器 = 自由录入框 + 整点方块 + 分钟方块（5 分一档）。
 * 录入只在解析为合法时间时回传；方块点即选。
 */
@Composable
private fun HmPicker(hm: String?, ariaTime: String, first: FocusRequester?, wide: Boolean, onChange: (String) -> Unit, onDone: () -> Unit) {
    val c = Today.colors
    // 本地 typed 供显示，dirty 标记有未提交的录入。
    var typed by remember { mutableStateOf(TextFieldValue(hm.orEmpty(), TextRange.Zero)) }
    var dirty by remember { mutableStateOf(false) }
    // These hold the latest hm and onChange, so commitTyped, called from an onDispose registered
    // once, does not use the values from the first composition.
    val curHm by rememberUpdatedState(hm); val curOnChange by rememberUpdatedState(onChange)
    // 外部值变化且无未提交录入 → 回写本地
    LaunchedEffect(hm) { if (!dirty) typed = TextFieldValue(hm.orEmpty(), TextRange(hm.orEmpty().length)) }
    // 离开组合时补提交未落库的录入。
    fun commitTyped() { if (!dirty) return; dirty = false; parseTypedTime(typed.text)?.let { if (it != curHm) curOnChange(it) } }
    // Keyed on Unit, this registers once; on leaving, typed text that parses and differs from the
    // current value is still sent.
    DisposableEffect(Unit) { onDispose { commitTyped() } }
    // typedHm is null when the text does not parse, and then the grids fall back to hm.
    val typedHm = parseTypedTime(typed.text)
    // 方格高亮：录入有效即跟它走，否则用 hm。
    val eff = typedHm ?: hm
    // The hour and minute strings are matched against the grid labels. A minute that is not a
    // multiple of five gets index -1, so no minute cell is highlighted.
    val hd = eff?.split(":")
    val hSel = hd?.get(0); val mSel = hd?.get(1)
    val fs = if (wide) 36.sp else 30.sp
    val lh = if (wide) 44.sp else 38.sp

    // Gaining focus selects the whole text, so typing replaces the shown time instead of inserting
    // into it.
    val focused = remember { mutableStateOf(false) }
    val ph = stringResource(R.string.det_time_ph)
    BasicTextField(
        value = typed, onValueChange = { typed = it; dirty = true }, modifier = Modifier.fillMaxWidth()
            .then(if (first != null) Modifier.focusRequester(first) else Modifier)
            .onFocusChanged { s -> if (s.isFocused && !focused.value) typed = typed.copy(selection = TextRange(0, typed.text.length)); focused.value = s.isFocused }
            .drawBehind { val sw = 1.dp.toPx(); val col = if (focused.value) c.ink else c.hair2; drawLine(col, Offset(0f, size.height - sw / 2), Offset(size.width, size.height - sw / 2), sw) }
            .semantics { contentDescription = ariaTime },
        textStyle = Today.type.clock.copy(color = c.ink, fontSize = fs, letterSpacing = 0.sp, textAlign = TextAlign.Center, lineHeight = lh),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(onDone = { commitTyped(); onDone() }), singleLine = true, cursorBrush = SolidColor(c.ink),
        decorationBox = { inner ->
            // 空时显示占位提示
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The placeholder sits under the inner field in the same centered Box, and shows
                // only while the text is empty.
                if (typed.text.isEmpty()) Text(ph, color = c.hair2,
                    style = Today.type.clock.copy(fontSize = fs, textAlign = TextAlign.Center, lineHeight = lh))
                inner()
            }
        },
    )
    // There are 24 hour labels, "00" to "23", and 12 minute labels, "00" to "55". Locale.ROOT
    // keeps the digits ASCII so they match the parsed strings.
    val hours = (0..23).map { "%02d".format(Locale.ROOT, it) }
    val mins = (0..55 step 5).map { "%02d".format(Locale.ROOT, it) }
    fun setPart(h: String?, m: String?) {
        // One part is replaced and the other is kept from eff, with "09:00" used when nothing is
        // set; tapping hour "14" with no value gives "14:00".
        val base = eff ?: "09:00"; val nh = h ?: base.substring(0, 2); val nm = m ?: base.substring(3, 5); val v = "$nh:$nm"
        // 方格点选直接提交，并丢弃未提交的录入。
        dirty = false; typed = TextFieldValue(v, TextRange(v.length))
        // Clearing dirty and setting typed first means the later dispose commit has nothing to
        // send. onChange fires only when the new value differs from hm.
        if (v != hm) onChange(v)
    }
    PanelLabel(stringResource(R.string.det_hour))
    // Six columns give four rows of hours and two rows of minutes.
    SquareGrid(hours, 6, hours.indexOf(hSel)) { setPart(hours[it], null) }
    PanelLabel(stringResource(R.string.det_minute))
    SquareGrid(mins, 6, mins.indexOf(mSel)) { setPart(null, mins[it]) }
}
