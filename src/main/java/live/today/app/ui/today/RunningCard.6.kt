package live.today.app.ui.today

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Task
import live.today.app.ui.isWide
import live.today.app.ui.components.Icon
import live.today.app.ui.components.SquareState
import live.today.app.ui.components.StartSquare
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.withMenuPress
import live.today.app.ui.theme.Today

/**
 * A parked task row. Tapping the row resumes the task; a long press opens
 * the row menu when one is given, and wide layouts also show a trailing
 * "more" button for it. A parked start square sits at the end of the row.
 * Wide rows are 44dp min-height, narrow rows 46dp. With [separator] a
 * hairline is drawn along the row's top edge.
 */
@Composable
internal fun ParkedRow(
    task: Task,
    callbacks: ParkedCallbacks,
    modifier: Modifier = Modifier,
    separator: Boolean = false,
) {
    val c = Today.colors
    val ctx = LocalContext.current
    val resources = ctx.resources
    val wide = isWide()
    val view = LocalView.current
    val interaction = remember { MutableInteractionSource() }
    // Driven by the same interaction source as the clickable; with indication null, this tint is
    // the only press feedback.
    val pressed by interaction.collectIsPressedAsState()

    val onMenu = callbacks.onMenu
    val label = stringResource(R.string.resume_aria, task.title)
    val dur = parkedText(resources, task.seconds)

    // The row's clickable reads its long-press timing from this adjusted view configuration.
    val configuration = LocalViewConfiguration.current
    val menuConfiguration = remember(configuration) { configuration.withMenuPress() }

    // The adjusted configuration is provided around the whole row, so the long press below reads
    // its timing.
    CompositionLocalProvider(LocalViewConfiguration provides menuConfiguration) {
        Row(
            modifier = modifier
                .fillMaxWidth()
                .then(
                    if (!separator) {
                        Modifier
                    } else {
                        Modifier.drawBehind {
                            // The 1dp stroke is centred 0.5dp below the top, so it covers 0 to 1dp
                            // and stays wholly inside the row instead of half above its edge.
                            drawLine(
                                c.hair,
                                Offset(0f, 0.5.dp.toPx()),
                                Offset(size.width, 0.5.dp.toPx()),
                                1.dp.toPx(),
                            )
                        }
                    },
                ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Modifier order matters: background and clickable come before the padding, so the
            // pressed tint and the touch area cover the full row, including the start inset.
            val rowBase = Modifier
                .weight(1f)
                .heightIn(min = if (wide) 44.dp else 46.dp)
                .background(if (pressed) c.well else Color.Transparent)
                .semantics(mergeDescendants = false) {
                    // The title and duration are spoken as one label, e.g. "$label, $dur".
                    contentDescription = "$label, $dur"
                }
                .combinedClickable(
                    interactionSource = interaction,
                    indication = null,
                    role = Role.Button,
                    onLongClickLabel = stringResource(R.string.row_more),
                    onLongClick = onMenu?.let { m ->
                        {
                            // Only reached when a menu exists; with no onMenu, onLongClick is null
                            // and a long press does nothing.
                            view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                            m(task)
                        }
                    },
                    onClick = { callbacks.onResume(task) },
                )
                .padding(start = if (wide) 19.dp else 15.dp)

            // The more button and start square sit inside this clickable area but have their own
            // click handlers.
            Row(
                modifier = rowBase,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val titleText: @Composable () -> Unit = {
                    titleTextContent(task, c)
                }
                // Weight lets the title take whatever space is left after the duration, button and
                // square.
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    if (wide && task.crumb.isNotEmpty()) {
                        CrumbThenTitle(
                            { crumbTitleContent(task, c) },
                            titleText,
                        )
                    } else {
                        titleText()
                    }
                }
                // Tabular, lining digits keep durations the same width from row to row; no
                // wrapping keeps them on one line.
                Text(
                    dur,
                    modifier = Modifier.padding(start = 12.dp),
                    color = c.ink3,
                    softWrap = false,
                    maxLines = 1,
                    style = Today.type.meta.copy(fontFeatureSettings = "tnum, lnum"),
                )
                // Narrow layouts offer the menu only through a long press.
                if (wide && onMenu != null) {
                    Box(
                        Modifier
                            .size(40.dp)
                            .pressClick(
                                stringResource(R.string.row_more_for, task.title),
                                pressed = 0.92f,
                            ) { onMenu(task) },
                        contentAlignment = Alignment.Center,
                    ) { Icon(TodayIcon.More, tint = c.ink3, size = 16.dp) }
                }
                // Tapping the square resumes, the same as tapping the row.
                StartSquare(
                    SquareState.PARKED,
                    task.title,
                    modifier = Modifier.padding(end = 2.dp),
                    onClick = { callbacks.onResume(task) },
                )
            }
        }
    }
}
