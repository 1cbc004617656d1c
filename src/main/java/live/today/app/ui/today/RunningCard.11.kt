package live.today.app.ui.today

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.NextStep
import live.today.app.ui.components.BottomCard
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.SquareState
import live.today.app.ui.components.StartSquare
import live.today.app.ui.theme.Today

// One row hinting at the next step: its breadcrumb, its title and a square to start it.
@Composable
@Suppress("FunctionName")
fun NextHint(step: NextStep, onStart: () -> Unit, onClose: (() -> Unit)?, modifier: Modifier = Modifier) {
    val c = Today.colors
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An empty crumb draws nothing, so a lone " ›" never appears. For the crumb ["Home",
        // "Garden"] this shows "Home › Garden ›".
        if (step.crumb.isNotEmpty()) {
            Text(
                step.crumb.joinToString(" › ") + " ›",
                Modifier.padding(end = 6.dp),
                color = c.ink3,
                style = Today.type.meta,
                maxLines = 1,
            )
        }
        // Weight 1 gives the title whatever width the crumb and square leave. Only the title is
        // ellipsized, so a long title shrinks before the crumb does.
        Text(
            stringResource(R.string.next_hint, step.title),
            Modifier.weight(1f),
            color = c.ink,
            style = Today.type.task,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        StartSquare(SquareState.TODO, step.title, onStart = onStart, onComplete = onClose)
    }
}

// Each choice closes the menu before acting.
@Composable
@Suppress("FunctionName")
fun StartMenu(
    title: String,
    frontTitle: String,
    onSwitch: () -> Unit,
    onAlongside: () -> Unit,
    onClose: () -> Unit,
) {
    BottomCard(title, onDismiss = onClose) {
        InkButton(
            stringResource(R.string.menu_switch, frontTitle),
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            onClick = remember(onClose, onSwitch) {
                {
                    onClose()
                    onSwitch()
                }
            },
        )
        LineButton(
            stringResource(R.string.menu_alongside, frontTitle),
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            onClick = remember(onClose, onAlongside) {
                {
                    onClose()
                    onAlongside()
                }
            },
        )
    }
}

/**
 * Only the drop button calls onDrop. Keep and every other way of leaving the card call onKeep.
 */
@Composable
@Suppress("FunctionName")
fun UndoConfirm(count: Int, onDrop: () -> Unit, onKeep: () -> Unit) {
    // Dismissing the card counts as keep, so backing out never drops anything.
    BottomCard(stringResource(R.string.undo_ask, count), onDismiss = onKeep) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // keep is drawn as a line button, drop as ink
            LineButton(stringResource(R.string.undo_keep), Modifier.weight(1f), onClick = onKeep)
            InkButton(stringResource(R.string.undo_drop), Modifier.weight(1f), onClick = onDrop)
        }
    }
}
