package live.today.app.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import kotlin.Pair
import live.today.app.R
import live.today.app.data.Live
import live.today.app.data.LiveMode
import live.today.app.data.Primary
import live.today.app.data.primaryOf
import live.today.app.data.primaryReady
import live.today.app.ui.phaseLabel
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.theme.Today

/**
 * Title size on the running card, in sp.
 */
private const val CARD_TITLE_SP = 20f

/** Item title size in the timeline rows. */
private const val ROW_TITLE_SP = 14.5f

/** Control character standing in for the clock mark inside a label. */
private const val CLOCK_MARK = "\u0001"

/** Duration of the title flight, in milliseconds. */
private const val FLY_MS = 280

/** Status text for the run's current phase, localized. */
@Composable
fun phaseText(live: Live, now: Long): String =
    phaseLabel(LocalContext.current.resources, live, now)

/** Icon and label of the primary control for the run's [Primary] state (see [primaryOf]). */
@Composable
private fun primaryLook(live: Live): Pair<TodayIcon, String> = when (primaryOf(live)) {
    // Both break kinds end through the same end-break control.
    Primary.END_BREAK, Primary.END_REST ->
        TodayIcon.Next to stringResource(R.string.end_break)
    Primary.FINISH_STEP -> TodayIcon.Check to stringResource(R.string.finish_step)
    // The last step and a finished run both complete with Done.
    Primary.FINISH_LAST_STEP, Primary.DONE -> TodayIcon.Check to stringResource(R.string.done)
}

@Composable
private fun cardButtons(live: Live, callbacks: LiveCallbacks): List<CardButton> {
    // An unstarted run shows Start and Done. Start goes through onResume, since no separate start
    // callback is used.
    if (live.notStarted) return listOf(
        CardButton(TodayIcon.Play, stringResource(R.string.start_pomo), primary = true) {
            callbacks.onResume(live)
        },
        CardButton(TodayIcon.Check, stringResource(R.string.done), primary = false) { callbacks.onFinish(live) },
    )
    // Only started runs get here, so primaryLook always describes a running or paused state.
    val (icon, label) = primaryLook(live)
    return when {
        // Time-boxed break: only the primary control.
        live.isRestTimer -> listOf(
            CardButton(icon, label, primary = true) {
                // A time-boxed break has no pause control, and its primary is never gated by
                // primaryReady.
                callbacks.onFinish(live)
            },
        )
        else -> listOf(
            CardButton(icon, label, primary = true, ready = primaryReady(live)) {
                callbacks.onFinish(live)
            },
            when {
                // The secondary control toggles: Resume while paused, Pause otherwise.
                live.paused -> CardButton(TodayIcon.Play, stringResource(R.string.resume), primary = false) {
                    callbacks.onResume(live)
                }
                else -> CardButton(TodayIcon.Pause, stringResource(R.string.pause), primary = false) {
                    callbacks.onPause(live)
                }
            },
        )
    }
}

/** Label for completing the item: "Finish step" while more steps follow, else "Done". */
@Composable
private fun completeName(live: Live): String =
    stringResource(
        if (live.mode == LiveMode.STEP && live.hasNext) R.string.finish_step
        else R.string.done,
    )

/** A start can be undone once started and not paused. */
private fun undoable(live: Live): Boolean = live.startedAt != null && !live.paused

/**
 * Same entry in the timeline: same task and session. An item without a
 * taskId must also match by title.
 */
fun sameItem(a: Live, b: Live): Boolean =
    a.taskId == b.taskId && a.sessionId == b.sessionId &&
        (a.taskId.isNotEmpty() || a.title == b.title)

/**
 * Key form of sameItem: taskId and sessionId (null as empty), plus the title only when taskId is
 * empty. For example, taskId "a" and sessionId "s" give "a|s".
 */
fun liveKey(l: Live): String =
    l.taskId + "|" + (l.sessionId ?: "") + if (l.taskId.isEmpty()) "|" + l.title else ""

/** Offset and scale of the flying title relative to [to] at progress [p]
 * (0 = start position, 1 = landed). */
fun flyFrame(fly: TitleFly, to: Rect, p: Float): FlyFrame {
    // c is the share of the flight still to go. Offset runs from the full from-to gap at p = 0
    // down to zero at p = 1, and scale goes from fly.scale to 1 (0.5 at p = 0.5 gives 0.75).
    val c = 1f - p
    return FlyFrame(
        tx = (fly.from.left - to.left) * c,
        ty = (fly.from.top - to.top) * c,
        scale = fly.scale + (1f - fly.scale) * p,
    )
}

/** Glyph-only undo button (17dp glyph in a 40dp hit target), named for
 * assistive tech. */
@Composable
private fun UndoIcon(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = Today.colors
    val undoDesc = stringResource(R.string.undo_start)
    // One source feeds hover, press and click. With indication null, the scale and tint changes
    // are the only touch feedback.
    val source = remember { MutableInteractionSource() }
    val hot by source.collectIsHoveredAsState()
    val down by source.collectIsPressedAsState()
    Box(
        contentAlignment = Alignment.Center,
        modifier = modifier
            .size(40.dp)
            .scale(if (down) 0.92f else 1f)
            .hoverable(source)
            .semantics { contentDescription = undoDesc }
            .clickable(
                interactionSource = source, indication = null,
                role = Role.Button, onClick = onClick,
            ),
    ) {
        Icon(
            TodayIcon.Undo, size = 17.dp,
            tint = if (hot) colors.ink else colors.ink3,
        )
    }
}
