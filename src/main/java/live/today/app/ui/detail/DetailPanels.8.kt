package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.theme.Today

/* Editor overlays shown below the form rows: helpers for the repeat panel, the
 * rest-interval panel and the add menu. */

private fun repeatPanelItem(onPick: (Int) -> Unit, values: List<Int>, index: Int) {
    // Throws if index is outside values.
    onPick(values[index])
}

private fun repeatPanelToggle(onChange: (List<Int>) -> Unit, days: List<Int>, day: Int) {
    // Removal keeps the existing order and drops only the first match, while an added day is
    // sorted in, so [1, 3] toggling 2 gives [1, 2, 3] and toggling 3 gives [1].
    onChange(if (days.contains(day)) days - day else (days + day).sorted())
}

private fun repeatPanelNumber(onPick: (Int) -> Unit, value: Int) {
    onPick(value)
}

/** The rest-interval panel: with rest on, a single roving row turns it off; otherwise a
 * note says the value is inherited. */
@Composable
fun RestPanel(task: Task, first: FocusRequester, onOff: () -> Unit) {
    val keyboardMode = keyboardMode()
    val roving = remember { Roving() }
    if (task.rest) {
        val modifier = Modifier.fillMaxWidth()
        // The single row ignores the picked index; keying on onOff keeps the lambda stable across
        // recompositions until the callback changes.
        val onPick = remember(onOff) { { _: Int -> onOff() } }
        val highlight = true
        val rovingModifier = modifier.roving(roving, 0, 1, 1, first, onPick = onPick)
        Column(
            modifier = rovingModifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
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
    val keyboardMode = keyboardMode()
    val roving = remember { Roving() }
    var firstEnabled = -1
    var index = 0
    for (missing in items) {
        if (missing.enabled) {
            firstEnabled = index
            break
        }
        index++
    }
    // With no enabled item, or no items at all, firstEnabled stays -1 and focus starts at index 0;
    // for example [disabled, enabled] starts at 1.
    val start = firstEnabled.coerceAtLeast(0)
    val at = roving.at(start)
    val modifier = Modifier.fillMaxWidth()
    val size = items.size
    // Keyed on items, so a new list gets new lookups rather than indexing the old one.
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
            // Only the roving position is highlighted, and only while keyboard mode is on and the
            // menu holds focus.
            val selected = keyboardMode && roving.focused && at == position
            val icon = missing.icon
            val note = missing.note
            val enabled = missing.enabled
            val onClick = remember(onPick, missing) { { onPick(missing) } }
            MenuRow(label, selected, icon = icon, note = note, enabled = enabled, onClick = onClick)
        }
    }
}
