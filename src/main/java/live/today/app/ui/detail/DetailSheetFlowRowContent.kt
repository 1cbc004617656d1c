/*
 * Lays out a task's property chips in a flow row: one chip for each popover Panel found in has,
 * then a steps summary and an add chip. Each popover chip uses its own Panel in three places: it
 * is selected when shownOn equals that Panel, its anchor modifier is tagged with it, and a tap
 * passes it to detailSheetToggle together with the shared open, keyboard, restore and
 * reminder-focus states. Rule roots take their time label and reminder test from the task's own
 * fields instead of remindOf.
 */
package live.today.app.ui.detail

import android.content.res.Resources
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import java.time.LocalDate
import java.time.ZoneId
import live.today.app.R
import live.today.app.data.FocusSettings
import live.today.app.data.Task
import live.today.app.ui.categoryName
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pomoTime

/** Чипы свойств задачи: набор задаёт `has`, время и напоминание — один чип
 *  Clock/Bell. Переносы на строки решает FlowRow. */
@Composable internal fun FlowRowScope.DetailSheetFlowRowContent(
    task: Task, has: Set<Panel>, ruleRoot: Boolean, res: Resources,
    nowMs: Long, zone: ZoneId, shownOn: Panel?,
    anchors: Anchors, openState: MutableState<Opened?>,
    keyboard: Boolean, remFocusState: MutableState<Boolean>,
    plan: Int, focus: FocusSettings,
    inRule: Boolean, jumpToSteps: () -> Unit,
    missing: List<Missing>, today: LocalDate,
    restoreToState: MutableState<Panel?>,
) {
    // ── Чипы ─────────────────────────────────────────────────────────────
    val date = if (Panel.DATE in has) task.day else null
    // Дата — только когда она задана и DATE в наборе. Время и
    // напоминание — один чип: Bell, если напоминание есть, иначе Clock.
    if (date != null)
        PropChip(TodayIcon.Calendar, dateChipLabel(res, date, today),
            stringResource(R.string.det_date), shownOn == Panel.DATE,
            Modifier.anchorOf(anchors, Panel.DATE)) {
            // The Panel passed here has to match the one used for the selected check and for the
            // anchor, or the chip will open a different popover from the one it highlights.
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.DATE)
        }
    if (Panel.TIME in has) {
        // For a rule root, a reminder exists if an offset is set, or if remind is on and a time is
        // set. For example, remind = true with no time gives Clock.
        val hasRem = if (ruleRoot) task.remindOffsetMin != null || (task.remind && task.time != null)
        else remindOf(task) !is Remind.Off
        PropChip(if (hasRem) TodayIcon.Bell else TodayIcon.Clock,
            if (ruleRoot) ruleTimeLabel(res, task)
            else timeChipLabel(res, task, nowMs, zone),
            stringResource(R.string.det_time_rem), shownOn == Panel.TIME,
            Modifier.anchorOf(anchors, Panel.TIME)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.TIME)
        }
    }
    // Напоминание на точный момент: задача с Remind.At, подписи у чипа нет.
    if (Panel.REMIND in has) {
        // Having REMIND in has assumes that remindOf returns Remind.At. Any other value makes this
        // cast throw.
        val at = (remindOf(task) as Remind.At).atMs
        PropChip(TodayIcon.Bell, atChipLabel(res, at, nowMs, zone),
            null, shownOn == Panel.REMIND,
            Modifier.anchorOf(anchors, Panel.REMIND)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.REMIND)
        }
    }
    if (Panel.REPEAT in has)
        PropChip(TodayIcon.Repeats, repeatChipLabel(res, task.repeat),
            stringResource(R.string.det_rep), shownOn == Panel.REPEAT,
            Modifier.anchorOf(anchors, Panel.REPEAT)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.REPEAT)
        }
    if (Panel.CATEGORY in has)
        // Having CATEGORY in has assumes the task's category is non-null, because the non-null
        // assertion throws otherwise.
        PropChip(TodayIcon.Tag, categoryName(res, task.category!!),
            stringResource(R.string.det_cat),
            shownOn == Panel.CATEGORY, Modifier.anchorOf(anchors, Panel.CATEGORY)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState,
                    Panel.CATEGORY)
        }
    if (Panel.REST in has)
        PropChip(TodayIcon.Rest, stringResource(R.string.det_rest),
            null, shownOn == Panel.REST,
            Modifier.anchorOf(anchors, Panel.REST)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.REST)
        }
    // План помидоров: число и общее время, без иконки.
    if (Panel.POMO in has)
        // plan chooses the plural form and is also the first format argument. The total from
        // pomoTime(plan, focus) is the second.
        PropChip(null, res.getQuantityString(R.plurals.det_pomo_chip, plan, plan,
            pomoTime(plan, focus)),
            stringResource(R.string.det_pomo), shownOn == Panel.POMO,
            Modifier.anchorOf(anchors, Panel.POMO)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.POMO)
        }
    // Шаги — итог «выполнено/всего», в правиле — плюрал числа шагов; тап
    // ведёт к шагам. Нет шагов — чипа нет.
    if (task.steps.isNotEmpty()) {
        // done and the step count are the format arguments. For example, 2 of 5 steps done passes
        // 2 and 5 to det_steps_chip.
        val done = task.steps.count { it.isDone }
        val label = if (inRule)
            res.getQuantityString(R.plurals.qa_steps_n, task.steps.size, task.steps.size)
        else stringResource(R.string.det_steps_chip, done, task.steps.size)
        // This chip is never selected and gets no anchor. Its tap calls jumpToSteps and does not
        // open a popover.
        PropChip(TodayIcon.Items, label, null, false, Modifier,
            jumpToSteps)
    }
    // «+ Добавить»: подписи недостающих свойств через разделитель.
    if (missing.isNotEmpty())
        // The labels of the missing properties are joined with the det_sep string. For example,
        // two missing properties give their two labels with one separator between them.
        AddChip(missing.joinToString(stringResource(R.string.det_sep)) { it.label },
            shownOn == Panel.ADD, Modifier.anchorOf(anchors, Panel.ADD)) {
            detailSheetToggle(openState, has, keyboard, restoreToState, remFocusState, Panel.ADD)
        }
}
