/*
 * Builds the app's shared form and layout pieces with Compose: bordered panels, section headings,
 * a focus-framed text box, an announced note strip and a thin progress bar. Each piece reads its
 * colours and type styles from Today, so they follow the app theme. TextBox is the only one with
 * its own state: a remembered focus flag that sets its frame colour and signals when focus leaves.
 * The others are stateless and draw only what their parameters give them.
 */
package live.today.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.ui.theme.Today

/**
 * Panels (surface background + hairline border), section titles,
 * text boxes (ink frame while focused), the note bar, and the thin
 * progress meter.
 */

@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val c = Today.colors
    // The border is added after the background, so the hairline frames the filled surface; content
    // runs in the Column's scope, so callers can use Column-only modifiers such as weight.
    Column(
        modifier
            .fillMaxWidth()
            .background(c.surface)
            .border(1.dp, c.hair),
        content = content,
    )
}

@Composable
fun SectionTitle(title: String, modifier: Modifier = Modifier) {
    // heading() marks the title as a heading, so screen-reader users can jump between sections.
    Text(
        title,
        modifier
            .padding(start = 2.dp, top = 22.dp, end = 0.dp, bottom = 8.dp)
            .semantics { heading() },
        color = Today.colors.ink,
        style = Today.type.panelTitle.copy(fontSize = 15.sp),
    )
}

@Composable
fun TextBox(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    singleLine: Boolean = true,
    contentDescription: String = placeholder,
    minHeight: Int = 44,
    imeAction: ImeAction = if (singleLine) ImeAction.Done else ImeAction.Default,
    onDone: (() -> Unit)? = null,
    onFocusLost: (() -> Unit)? = null,
    enabled: Boolean = true,
) {
    val c = Today.colors
    // Set only by the field's focus callback; it switches the frame between the ink and hair2
    // borders.
    var focused by remember { mutableStateOf(false) }
    val frame = modifier
        .fillMaxWidth()
        .heightIn(min = minHeight.dp)
        .background(if (enabled) c.surface else c.well)
        .border(1.dp, if (focused) c.ink else c.hair2)
        .padding(horizontal = 12.dp, vertical = 10.dp)
    // A single-line field is centred vertically in its minimum height, while a multi-line field
    // grows from the top.
    Box(frame, contentAlignment = if (singleLine) Alignment.CenterStart else Alignment.TopStart) {
        // Box stacks its children, so the placeholder is drawn under the empty field and
        // disappears once any character is typed.
        if (value.isEmpty()) {
            Text(placeholder, color = c.ink3, style = Today.type.task.copy(fontSize = 16.sp, lineHeight = 24.sp))
        }
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            enabled = enabled,
            singleLine = singleLine,
            cursorBrush = SolidColor(c.ink),
            textStyle = Today.type.task.copy(color = c.ink, fontSize = 16.sp, lineHeight = 24.sp),
            keyboardOptions = KeyboardOptions(imeAction = imeAction, capitalization = KeyboardCapitalization.Sentences),
            keyboardActions = KeyboardActions(onDone = { onDone?.invoke() }),
            modifier = Modifier
                .fillMaxWidth()
                .semantics { this.contentDescription = contentDescription }
                .onFocusChanged {
                    // The old flag is read before it is overwritten, so onFocusLost fires only on
                    // a focused-to-unfocused change, never on the first unfocused event.
                    if (focused && !it.isFocused) onFocusLost?.invoke()
                    focused = it.isFocused
                },
        )
    }
}

@Composable
fun NoteBar(text: String, modifier: Modifier = Modifier) {
    val c = Today.colors
    Text(
        text,
        modifier
            .fillMaxWidth()
            .background(c.well)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = c.ink2,
        style = Today.type.meta,
    )
}

@Composable
fun Meter(fraction: Float, highlighted: Boolean, modifier: Modifier = Modifier) {
    val c = Today.colors
    // The outer box is the track in the well colour; the inner box is the filled part laid over
    // it.
    Box(modifier.fillMaxWidth().heightIn(min = 3.dp).background(c.well)) {
        Box(
            Modifier
                .fillMaxWidth(fraction.coerceIn(0f, 1f))
                .heightIn(min = 3.dp)
                .background(if (highlighted) c.ink else c.ink3),
        )
    }
}
