package live.today.app.ui.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.categoryName
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.presetCategories
import live.today.app.ui.theme.Today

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
    // A task's category that isn't a preset is appended so it still shows as a row and can be
    // marked selected. Example: presets plus "Garden" gives one extra last row.
    val cats =
        if (task.category != null && task.category !in presetCategories) presetCategories + task.category
        else presetCategories

    // Picking the current category again closes the panel instead of re-picking it.
    val onSelect = remember(task, onDone, onPick) {
        { c: String -> if (c == task.category) onDone() else onPick(c) }
    }

    // Remembered so the keyboard position survives recomposition.
    val focus = remember { Roving() }
    // indexOf gives -1 when the category is null, so keyboard focus then starts on the first row
    // instead of an invalid index.
    val selectedIx = cats.indexOf(task.category).coerceAtLeast(0)
    // The roving position can differ from the selected row once arrow keys move it.
    val keyIndex = focus.at(selectedIx)
    Column(
        Modifier
            .fillMaxWidth()
            .selectableGroup()
            .roving(
                focus, selectedIx, cats.size, 1, first,
                onActivate = { onSelect(cats[it]) },
            ),
    ) {
        // A row is highlighted only in keyboard mode while the group holds focus, so touch use
        // never shows the lane.
        cats.forEachIndexed { i, c ->
            val lane = keyboard && focus.focused && keyIndex == i
            // Taps go through onSelect, so tapping the current category closes the panel.
            MenuRow(
                categoryName(resources, c), lane,
                selected = task.category == c, onClick = { onSelect(c) },
            )
        }
    }

    // ── Custom category ──
    // A typed name is picked like any other category when the keyboard's Done action fires.
    var draft by remember { mutableStateOf("") }
    // Read here because the semantics block is not composable. The same text serves as label and
    // placeholder.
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
            // Line breaks are stripped as well as singleLine, so pasted text can't add them. On
            // Done, a blank or all-space draft is ignored.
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
                        // The placeholder is drawn before the field so the cursor sits on top of
                        // it.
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

    // Clearing is offered only when a category is set.
    val clear: (@Composable RowScope.() -> Unit)? = if (task.category != null) {
        { TextAction(stringResource(R.string.det_cat_clear), onClick = onClear) }
    } else null
    if (clear != null) Foot(clear)
}
