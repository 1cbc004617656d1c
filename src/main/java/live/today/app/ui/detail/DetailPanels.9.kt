package live.today.app.ui.detail

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.ui.components.TodayIcon

@Composable
fun MoreMenu(first: FocusRequester, onDelete: () -> Unit) {
    val kbd = keyboardMode()
    val rv = remember { Roving() }
    Column(
        Modifier.fillMaxWidth().roving(rv, 0, 1, 1, first) { onDelete() },
    ) {
        MenuRow(
            stringResource(R.string.det_delete), kbd && rv.focused,
            icon = TodayIcon.Trash,
            onClick = onDelete,
        )
    }
}

/**
 * No else branch, so adding a Panel value stops this compiling until it gets a width.
 */
fun panelWidth(p: Panel): Dp = when (p) {
    Panel.TIME -> 456.dp
    Panel.DATE, Panel.REPEAT, Panel.POMO, Panel.REMIND -> 340.dp
    Panel.CATEGORY, Panel.REST -> 240.dp
    Panel.ADD, Panel.MORE -> 220.dp
}
