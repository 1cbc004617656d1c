package live.today.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.TextUnitType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.data.Task
import live.today.app.ui.theme.Today

@Composable
private fun TimePanel(task: Task, onChange: (String) -> Unit) {
    val p = Today.colors
    val time = task.time
    // Local text so we can hold an in-progress entry before it's a full, valid time.
    var text by remember(task.id, time) { mutableStateOf(TextFieldValue(time ?: "")) }
    // Marks a keyboard edit not yet committed. setPart clears it so a picked value is not applied
    // again on blur.
    var typed by remember(task.id) { mutableStateOf(false) }
    // Latest-value accessors so applyTyped never sees a stale task/onChange.
    val latestTask by rememberUpdatedState(task)
    val latestOnChange by rememberUpdatedState(onChange)

    // Commits a typed entry once; unparseable text is left in the field as-is.
    fun applyTyped() {
        // Clearing the flag before parsing means a repeated blur never commits the same text
        // twice, even when the parse fails.
        if (!typed) return
        typed = false
        val normalised = parseTypedTime(text.text)
        // Reads the latest task and callback because this runs from an effect that may outlive the
        // composition that created it.
        if (normalised != null && normalised != latestTask.time) latestOnChange(normalised)
    }

    // Replaces the hour and/or minute half of the current time, starting from 09:00 when unset.
    fun setPart(hour: String?, minute: String?) {
        // The time is read as fixed-position "HH:MM", so it must be at least 5 characters. For
        // example, with "14:30", setPart(null, "45") gives "14:45".
        val base = time ?: "09:00"
        val h = hour ?: base.substring(0, 2)
        val m = minute ?: base.substring(3, 5)
        val next = "$h:$m"
        typed = false
        // Puts the caret at the end of the new value.
        text = TextFieldValue(next, TextRange(next.length))
        if (next != task.time) onChange(next)
    }

    // Reset focus per-task so the auto-select runs once for each appearance of this panel.
    val interactionSource = remember(task.id) { MutableInteractionSource() }
    val isFocused by interactionSource.collectIsFocusedAsState()
    var wasFocused by remember(task.id) { mutableStateOf(false) }
    // Auto-select-all the value when the field gains focus, so the user can just start typing
    // to replace it. Only fires on the false → true edge.
    LaunchedEffect(isFocused) {
        // Skips the selection when there is no time, since there is nothing to select.
        if (isFocused && !wasFocused && !time.isNullOrEmpty()) {
            text = TextFieldValue(text.text, TextRange(0, text.text.length))
        }
        // Updated on every focus change so the next false-to-true edge can be detected.
        wasFocused = isFocused
    }
    // Validate on blur only (not per keystroke) so partial states like "22" don't immediately sync.
    LaunchedEffect(isFocused) {
        // Blur is when an edit in progress is committed. Text that is still partial or invalid
        // stays in the field uncommitted.
        if (!isFocused) applyTyped()
    }
    val valid = text.text.isValidTime()

    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        androidx.compose.foundation.text.BasicTextField(
            value = text,
            onValueChange = { new ->
                text = new
                typed = true
            },
            modifier = Modifier.weight(1f),
            singleLine = true,
            enabled = true,
            readOnly = false,
            interactionSource = interactionSource,
            textStyle = androidx.compose.ui.text.TextStyle(
                color = if (valid) p.ink else p.accent,
                fontSize = androidx.compose.ui.unit.TextUnit(14f, androidx.compose.ui.unit.TextUnitType.Sp)
            ),
            cursorBrush = androidx.compose.ui.graphics.SolidColor(p.ink),
            decorationBox = { inner ->
                Box(
                    Modifier.fillMaxWidth()
                        .border(
                            1.5.dp,
                            if (valid) p.ruleStrong else p.accent,
                            RoundedCornerShape(999.dp)
                        )
                        .background(p.surface, RoundedCornerShape(999.dp))
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    contentAlignment = Alignment.CenterStart
                ) {
                    // The placeholder is drawn before inner(), so the caret and the typed text
                    // appear over it.
                    if (text.text.isEmpty()) {
                        Text(
                            "09:00",
                            style = MonoStyle.copy(fontSize = 14.sp, color = p.faint)
                        )
                    }
                    inner()
                }
            }
        )
    }
}

