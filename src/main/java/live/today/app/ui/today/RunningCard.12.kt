package live.today.app.ui.today

import android.view.HapticFeedbackConstants
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.restMenuOf
import live.today.app.ui.clockText
import live.today.app.ui.components.ChargeFill
import live.today.app.ui.components.IconAction
import live.today.app.ui.components.contentMax
import live.today.app.ui.components.rememberNow
import live.today.app.ui.liveTitle
import live.today.app.ui.theme.Today

@Composable
fun FocusScreen(live: Live, cb: LiveCallbacks, onClose: () -> Unit, alsoRunning: Int = 0) {
    val accent = Today.colors
    val tick = rememberNow()
    val c = LocalContext.current
    val res = c.resources
    val view = LocalView.current
    BackHandler(onBack = onClose)
    val acts = cardButtons(live, cb)
    val a11y = stringResource(R.string.focus_enter)
    // The long-press action and its label exist only when restMenuOf() returns a value; otherwise
    // both are null and long-press does nothing.
    val menu = live.restMenuOf()?.let { cb.onCardMenu }
    val contentMaxW = contentMax
    // A tap anywhere on the screen closes it, matching the system back handled above; indication
    // is null, so no ripple is drawn.
    Box(
        Modifier
            .fillMaxSize()
            .background(accent.surface)
            .semantics { paneTitle = a11y }
            .combinedClickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClickLabel = stringResource(R.string.back),
                onClick = onClose,
                onLongClickLabel = menu?.let { stringResource(R.string.row_more) },
                onLongClick = menu?.let {
                    {
                        // The haptic fires before the menu callback runs, so feedback comes even
                        // if the callback is slow.
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                        it(live)
                    }
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // The fill sits behind both columns. A rest timer uses the same break styling as a break.
        ChargeFill(
            chargeAt = live.chargeAt(tick),
            isBreak = live.isBreak() || live.isRestTimer(),
            paused = live.paused,
            modifier = Modifier.matchParentSize(),
        )
        // widthIn is applied before fillMaxSize, so on wide screens the content is capped at
        // contentMax and centred rather than stretched.
        Column(
            Modifier
                .align(Alignment.Center)
                .widthIn(max = contentMaxW)
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(horizontal = 28.dp),
            verticalArrangement = Arrangement.Center,
        ) {
            Text(phaseText(live, tick), color = accent.ink3,
                style = Today.type.meta.copy(fontSize = Today.type.body.fontSize))
            // Title opens the detail dialog and is marked as the screen's heading.
            val zoneTitle = liveTitle(res, live)
            Text(zoneTitle,
                modifier = Modifier.padding(top = 12.dp).detailTap(
                    live, cb,
                    stringResource(R.string.det_open_aria, live.title),
                    onClose
                ).semantics { heading() },
                color = if (live.paused) accent.ink2 else accent.ink,
                style = Today.type.running.let { it.copy(fontSize = it.fontSize * 1.20f, lineHeight = it.lineHeight * 1.20f) })
            // Longer clock texts take the compact clock style; paused dims to ink3, resting to ink2.
            val clock = clockText(live, tick)
            // For example "1:02:03" has 7 characters and gets the compact clock style, while
            // "12:34" keeps clockFull.
            val clockStyle = if (clock.length > 6) Today.type.clock else Today.type.clockFull
            Text(
                clock,
                Modifier.padding(top = 20.dp),
                color = if (live.paused) accent.ink3 else if (live.isRestTimer()) accent.ink2 else accent.ink,
                style = clockStyle,
                maxLines = 1, softWrap = false
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(top = 28.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                // Without an undo icon, the spacer still pushes the action buttons to the end of
                // the row. The negative offset moves the icon 11dp into the left padding.
                if (undoable(live)) UndoIcon({ cb.onUndo(live) }, Modifier.offset(x = -11.dp))
                Spacer(Modifier.weight(1f))
                // The 8dp gap goes only between buttons, never before the first.
                acts.forEachIndexed { i, b ->
                    if (i > 0) Spacer(Modifier.width(8.dp))
                    IconAction(b.icon, b.name, solid = b.solid, enabled = b.enabled, onClick = b.onClick)
                }
            }
            // This spacer lifts the centred group 28dp above the vertical middle.
            Spacer(Modifier.size(56.dp))
        }
        Column(
            Modifier
                .align(Alignment.BottomCenter)
                .safeDrawingPadding()
                .padding(bottom = 20.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // With the default of 0, the count line is hidden and only the hint shows.
            if (alsoRunning > 0) {
                Text(
                    stringResource(R.string.also_running, alsoRunning),
                    Modifier.padding(bottom = 6.dp),
                    color = accent.ink2, style = Today.type.meta
                )
            }
            Text(stringResource(R.string.focus_hint), color = accent.ink3, style = Today.type.meta)
        }
    }
}
