package live.today.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import java.time.ZoneId
import java.util.Locale
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.theme.Today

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
    val colors = Today.colors
    LocalContext.current.resources
    keyboardMode()
    /** The user's raw typed time. */
    val typed = remember { mutableStateOf(TextFieldValue(task.time ?: "")) }
    /** Set while the typed time has not been written back yet. */
    val dirty = remember { mutableStateOf(false) }
    // The leave-time flush is keyed on Unit and runs once, so it reads the latest task and
    // callback through these rather than the ones from first composition.
    val currentTask = rememberUpdatedState(task)
    val currentSetTime = rememberUpdatedState(onTime)
    // If the typed text does not parse, the grids show the task's stored time.
    val typedHHmm = parseTypedTime(typed.value.text) ?: task.time
    val parts = typedHHmm?.split(":")?.let { it[0] to it[1] } ?: (null to null)
    val (curHour, curMin) = parts

    // Writes the typed time back: blank clears, otherwise the parsed value or the task's own time.
    fun applyTyped() {
        // Cleared first so the dispose flush does not write the same time a second time.
        dirty.value = false
        if (typed.value.text.isBlank()) {
            currentSetTime.value(null)
            return
        }
        currentSetTime.value(parseTypedTime(typed.value.text) ?: currentTask.value.time)
    }

    // Replaces the hour or the minute of the shown time, keeping the other part.
    fun setPart(hour: String?, minute: String?) {
        val base = (typedHHmm ?: task.time)?.split(":")
        // With the shown time at "09:40", tapping hour "14" gives "14:40". With no time at all,
        // tapping minute "30" gives "00:30".
        val next = "${hour ?: base?.get(0) ?: "00"}:${minute ?: base?.get(1) ?: "00"}"
        // The new time is written at once, so there is nothing left for the dispose flush.
        dirty.value = false
        typed.value = TextFieldValue(next)
        onTime(next)
    }

    // Flush a dirty typed time on leave.
    DisposableEffect(Unit) {
        onDispose {
            if (dirty.value) applyTyped()
        }
    }

    val timeInput: @Composable () -> Unit = {
        TimeTypeRow(typed, dirty, parseTypedTime(typed.value.text), colors, first, { applyTyped(); onDone() }) { c ->
            if (c == 'h') keyboardFocus(first)
        }
    }
    // Locale.ROOT keeps ASCII digits, so labels match the stored "HH:mm" parts.
    val hours = (0..23).map { "%02d".format(Locale.ROOT, it) }
    val fives = (0..55 step 5).map { "%02d".format(Locale.ROOT, it) }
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
    // Remembered once and shared by ReminderSquares and ReminderTail.
    val ui = remember { RemindUi() }
    val remind: @Composable (narrow: Int) -> Unit = { narrow ->
        PanelLabel(stringResource(R.string.det_reminder), wide)
        ReminderSquares(task, ui, nowMs, zone, narrow, null, { onRemind(null) }, { onRemind(it) }, onRemindAt)
    }

    if (wide) {
        // Min intrinsic height gives the 1dp divider's fillMaxHeight a bounded height equal to the
        // taller column.
        Row(Modifier.height(IntrinsicSize.Min)) {
            Column(Modifier.weight(1f).padding(end = 14.dp)) {
                timeInput()
                timeParts()
            }
            Box(Modifier.width(1.dp).fillMaxHeight().background(colors.hair))
            Column(Modifier.width(146.dp).padding(start = 14.dp)) {
                remind(1)
            }
        }
    } else {
        timeInput()
        timeParts()
        remind(3)
    }
    ReminderTail(task, ui, nowMs, zone, onRemindAt)
    // The footer appears only when there is a time to clear or a wide-layout Done button.
    if (task.time != null || wide) {
        Foot {
            if (task.time != null) TextAction(stringResource(R.string.time_clear)) {
                // Without this reset, leaving the panel would flush again after the clear.
                dirty.value = false
                typed.value = TextFieldValue("")
                onTime(null)
                onDone()
            }
            Spacer(Modifier.weight(1f))
            if (wide) TextAction(stringResource(R.string.det_done), dim = true) {
                applyTyped()
                onDone()
            }
        }
    }
}
