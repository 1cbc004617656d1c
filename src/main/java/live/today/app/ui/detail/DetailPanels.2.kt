package live.today.app.ui.detail

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.unit.dp
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

/** Selectable cell that acts as a radio button, or as a checkbox when [checkbox] is set.
 *  [content] receives the foreground colour matching the cell's state. */
@Composable
fun Cell(
    selected: Boolean,
    focused: Boolean,
    modifier: Modifier = Modifier,
    label: String? = null,
    enabled: Boolean = true,
    checkbox: Boolean = false,
    onClick: () -> Unit,
    content: @Composable BoxScope.(Color) -> Unit,
) {
    val colors = Today.colors
    // Selected wins over enabled, so a selected disabled cell still uses surface text on the ink
    // fill.
    val fg = if (selected) colors.surface else if (enabled) colors.ink else colors.mute
    Box(
        modifier = modifier
            .noTabStop()
            .drawWithContent {
                drawContent()
                // Drawn after drawContent so the focus outline sits above the background, border
                // and content rather than under them.
                if (focused) focusOutline(colors.ink)
            }
            .then(
                if (selected) Modifier.background(colors.ink)
                else Modifier.border(1.dp, if (enabled) colors.hair2 else colors.hair)
            )
            .semantics {
                // Checkboxes report On/Off toggle state, and radio cells report selected, matching
                // the role passed to pressClick.
                if (checkbox) toggleableState = ToggleableState(selected)
                else this.selected = selected
            }
            .pressClick(label, if (checkbox) Role.Checkbox else Role.RadioButton, 0.97f, enabled, onClick),
        contentAlignment = Alignment.Center,
    ) {
        content(fg)
    }
}
