/*
 * Builds the property chips of the task detail sheet in a fixed order: date, time, reminder,
 * repeat, category, rest, pomodoro plan, steps, then the add chip. The date chip appears whenever
 * task.day is set, the steps chip whenever the task has steps, and the add chip whenever missing
 * is non-empty; every other chip appears only when has contains its Panel. Each panel chip is
 * selected when shownOn equals its panel and carries an anchorOf modifier for that panel. On
 * click, each panel chip passes the shared open, has, keyboard and restoreTo values to togglePanel
 * with its own panel, so all chips drive the same opened state.
 */
package live.today.app.ui.detail

import android.content.res.Resources
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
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

/** Property chips of the detail sheet; each chip toggles its panel. */
class DetailSheetChips(
    private val task: Task,
    private val has: Set<Panel>,
    private val res: Resources,
    private val nowMs: Long,
    private val zone: ZoneId,
    private val shownOn: Panel?,
    private val anchors: Anchors,
    private val open: MutableState<Opened?>,
    private val keyboard: Boolean,
    private val plan: Int,
    private val focus: FocusSettings,
    private val jumpToSteps: () -> Unit,
    private val missing: List<Missing>,
    private val today: LocalDate,
    private val restoreTo: MutableState<Panel?>,
) {
    /**
     * Called with the caller's FlowRowScope. Every stringResource and remember call sits inside a
     * branch, so the chips that appear decide which of these calls run in a given composition.
     */
    @Composable
    operator fun invoke(
        flowRowScope: FlowRowScope,
    ): Unit {
        // The date chip depends on the task having a day rather than on has, so it shows even when
        // has lacks Panel.DATE.
        val day: LocalDate? = task.day
        if (day != null) {
            // The label comes from day and the passed-in today, not from nowMs.
            val dateChipLabel: String = dateChipLabel(res, day, today)
            val text: String = stringResource(R.string.det_date)
            // Selected only while the sheet shows the date panel; a null shownOn leaves every chip
            // unselected.
            val boolean1: Boolean = shownOn == Panel.DATE
            val modifier1: Modifier = Modifier.anchorOf(
                anchors,
                Panel.DATE
            )
            // Keyed on open and keyboard only, so the same click lambda is reused across
            // recompositions until either changes; every panel chip below follows this pattern.
            val remember1: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.DATE
                    )
                }
            }
            PropChip(TodayIcon.Calendar, dateChipLabel, text, boolean1, modifier1, remember1)
        }
        if (has.contains(Panel.TIME)) {
            val remindOf: Remind = remindOf(task)
            // A task whose reminder is Remind.Off gets the clock icon; any other reminder kind
            // shows the bell.
            val icon: TodayIcon = if (remindOf is Remind.Off) TodayIcon.Clock else TodayIcon.Bell
            // Built from the task with nowMs and zone, the same instant and zone the reminder chip
            // uses.
            val timeChipLabel: String = timeChipLabel(res, task, nowMs, zone)
            val text1: String = stringResource(R.string.det_time_rem)
            val boolean2: Boolean = shownOn == Panel.TIME
            val modifier2: Modifier = Modifier.anchorOf(
                anchors,
                Panel.TIME
            )
            val remember2: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.TIME
                    )
                }
            }
            PropChip(icon, timeChipLabel, text1, boolean2, modifier2, remember2)
        }
        if (has.contains(Panel.REMIND)) {
            // The cast requires that has contains REMIND only when the task's reminder is
            // Remind.At; any other Remind throws ClassCastException during composition.
            val at: Remind.At = remindOf(task) as Remind.At
            // Only the reminder's atMs feeds the label, with the same nowMs and zone as the time
            // chip.
            val atChipLabel: String = atChipLabel(res, at.atMs, nowMs, zone)
            val boolean3: Boolean = shownOn == Panel.REMIND
            val modifier3: Modifier = Modifier.anchorOf(
                anchors,
                Panel.REMIND
            )
            val remember3: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.REMIND
                    )
                }
            }
            // Passes null for the text argument that the date, time, repeat and category chips
            // fill from a string resource.
            PropChip(
                TodayIcon.Bell,
                atChipLabel,
                null,
                boolean3,
                modifier3,
                remember3
            )
        }
        if (has.contains(Panel.REPEAT)) {
            val repeatChipLabel: String = repeatChipLabel(res, task.repeat)
            val text2: String = stringResource(R.string.det_rep)
            val boolean4: Boolean = shownOn == Panel.REPEAT
            val modifier4: Modifier = Modifier.anchorOf(
                anchors,
                Panel.REPEAT
            )
            val remember4: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.REPEAT
                    )
                }
            }
            PropChip(
                TodayIcon.Repeats,
                repeatChipLabel,
                text2,
                boolean4,
                modifier4,
                remember4
            )
        }
        if (has.contains(Panel.CATEGORY)) {
            // The !! requires a non-null category whenever has contains CATEGORY; a null category
            // throws NullPointerException.
            val category: String = task.category!!
            val categoryName: String = categoryName(res, category)
            val text3: String = stringResource(R.string.det_cat)
            val boolean5: Boolean = shownOn == Panel.CATEGORY
            val modifier5: Modifier = Modifier.anchorOf(
                anchors,
                Panel.CATEGORY
            )
            val remember5: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.CATEGORY
                    )
                }
            }
            PropChip(
                TodayIcon.Tag,
                categoryName,
                text3,
                boolean5,
                modifier5,
                remember5
            )
        }
        if (has.contains(Panel.REST)) {
            // The rest chip's label is the fixed det_rest string, and it passes null text, so it
            // shows no value from the task.
            val text4: String = stringResource(R.string.det_rest)
            val boolean6: Boolean = shownOn == Panel.REST
            val modifier6: Modifier = Modifier.anchorOf(
                anchors,
                Panel.REST
            )
            val remember6: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.REST
                    )
                }
            }
            PropChip(TodayIcon.Rest, text4, null, boolean6, modifier6, remember6)
        }
        if (has.contains(Panel.POMO)) {
            // plan both picks the plural form and fills the first format argument, with
            // pomoTime(plan, focus) as the second. For plan 3, the form for quantity 3 is chosen
            // and formatted with 3 and the time pomoTime returns for 3 under focus.
            val quantityString1: String = res.getQuantityString(
                R.plurals.det_pomo_chip,
                plan,
                plan,
                pomoTime(plan, focus)
            )
            val text5: String = stringResource(R.string.det_pomo)
            val boolean7: Boolean = shownOn == Panel.POMO
            val modifier7: Modifier = Modifier.anchorOf(
                anchors,
                Panel.POMO
            )
            val remember7: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.POMO
                    )
                }
            }
            // Passes null as the icon, the only chip here without one.
            PropChip(
                null,
                quantityString1,
                text5,
                boolean7,
                modifier7,
                remember7
            )
        }
        // Counts finished steps with an explicit iterator. For steps done, open, done, i ends at 2
        // and the label is formatted with 2 and 3.
        if (task.steps.isNotEmpty()) {
            val collection: List<Task> = task.steps
            var i: Int = 0
            val iterator: Iterator<Task> = collection.iterator()
            while (true) {
                if (iterator.hasNext().not()) {
                    break
                }
                if (iterator.next().isDone) {
                    i = i.plus(1)
                }
            }
            val stepsDone: String = stringResource(
                R.string.det_steps_chip,
                i,
                task.steps.size
            )
            // Never selected, with a bare Modifier and no anchor. Its click calls jumpToSteps
            // directly instead of togglePanel, so no panel opens from this chip.
            PropChip(
                TodayIcon.Items,
                stepsDone,
                null,
                false,
                Modifier,
                jumpToSteps
            )
        }
        if (missing.isNotEmpty()) {
            val text6: String = stringResource(R.string.det_sep)
            // Remembered with no keys, so the label transform is created once at this position and
            // then reused.
            val labelOf: (Missing) -> CharSequence = remember {
                { it: Missing -> it.label }
            }
            // Joins the labels of the missing items in list order with the det_sep string; items A
            // and B give A, the separator, then B.
            val string: String = missing.joinToString(
                separator = text6,
                transform = labelOf
            )
            // Toggles Panel.ADD like the panel chips above, though whether it appears depends on
            // missing rather than has.
            val boolean8: Boolean = shownOn == Panel.ADD
            val modifier8: Modifier = Modifier.anchorOf(
                anchors,
                Panel.ADD
            )
            val remember8: () -> Unit = remember(
                open,
                keyboard
            ) {
                {
                    togglePanel(
                        open,
                        has,
                        keyboard,
                        restoreTo,
                        Panel.ADD
                    )
                }
            }
            // AddChip takes the joined labels in place of an icon and caption.
            AddChip(string, boolean8, modifier8, remember8)
        }
    }
}
