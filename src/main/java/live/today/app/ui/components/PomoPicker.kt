package live.today.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.data.FocusSettings
import live.today.app.ui.theme.Today
import java.util.Locale

/** Most tomatoes a single task can plan; the drag track always shows this many slots. */
const val PLAN_MAX = 8

/** Plan marks → estimated wall time as h:mm. */
fun pomoTime(k: Int, f: FocusSettings): String =
    (k * (f.workSeconds + f.breakSeconds) / 60.0).roundToInt()
        .let { String.format(Locale.ROOT, "%d:%02d", it / 60, it % 60) }

/**
 * The tomato drag-track — a one-row picker of [PLAN_MAX] squares you slide a finger along to choose
 * how many tomatoes to plan, with the planned-time figure as its heading.
 * Tracked picks fill from the left; earned marks are solid and immovable, so the usable track
 * starts right after them. Callers read [plan]/[done] from the timer and wire [onPick]/[onRelease] back
 * (snapped so plan ≥ done). Host it in [PomoSheet] from a trigger, or stand it alone.
 * Pass [onRelease] to dismiss once the pick is committed.
 */
@Composable
fun PomoTrack(
    plan: Int,
    done: Int,
    focus: FocusSettings,
    onPick: (Int) -> Unit,
    modifier: Modifier = Modifier,
    /** Called after a pick is committed, by lifting the finger or by clearing. */
    onRelease: (() -> Unit)? = null,
) {
    val c = Today.colors
    val ctx = LocalContext.current
    // Resources for the plural spoken in the state description.
    val res = ctx.resources
    // The pick tracks the finger from `done` (never below) up to PLAN_MAX.
    val sel = remember(plan, done) { mutableIntStateOf(max(plan, done)) }
    // Starts at 1 so a slot can be computed before the first measure without dividing by zero.
    val trackW = remember { mutableIntStateOf(1) }
    // Held as updated state because the gesture block restarts only when `done` or `plan` change.
    // The latest callbacks are still reached without cutting off a drag in progress.
    val onPickState = rememberUpdatedState(onPick)
    val onReleaseState = rememberUpdatedState(onRelease)
    val tracking = stringResource(R.string.pomo_pick)
    val idle = stringResource(R.string.pomo_none)
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Heading: the planned amount as estimated time, with the "Clear" action docked at the
        // right end so the figure stays centred.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 44.dp)
                .padding(bottom = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Hidden from accessibility because the track's state description already speaks the
            // same time.
            Text(
                text = pomoTime(sel.intValue, focus),
                style = Today.type.panelTitle.copy(
                    fontSize = 26.sp,
                    fontFeatureSettings = "tnum, lnum",
                    lineHeight = 32.sp,
                ),
                color = c.ink,
                textAlign = TextAlign.Center,
                modifier = Modifier.clearAndSetSemantics { },
            )
            // Clear resets the plan to zero; shown only when something is planned.
            if (plan > 0) Box(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .heightIn(min = 44.dp)
                    .pressClick(onClick = {
                        savePick(done, plan, sel, onPickState, 0)
                        onReleaseState.value?.invoke()
                    })
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.pomo_clear),
                    style = Today.type.meta,
                    color = c.ink3,
                )
            }
        }
        // Commit on release, not on every move of the drag.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { trackW.intValue = it.width }
                .semantics(mergeDescendants = false) {
                    contentDescription = tracking
                    // Zero reads as the idle string; otherwise as the pluralised count followed by
                    // the time.
                    stateDescription = if (sel.intValue != 0) {
                        res.getQuantityString(R.plurals.pomo_n, sel.intValue, sel.intValue) +
                            ", " + pomoTime(sel.intValue, focus)
                    } else {
                        idle
                    }
                    // The range runs from `done` to PLAN_MAX. The step count is the number of
                    // values strictly between the ends, e.g. 7 when done = 0, giving picks 0..8.
                    // When done = PLAN_MAX it would be -1, so it is held at 0.
                    progressBarRangeInfo = ProgressBarRangeInfo(
                        sel.intValue.toFloat(),
                        done.toFloat()..PLAN_MAX.toFloat(),
                        (PLAN_MAX - 1 - done).coerceAtLeast(0),
                    )
                    // Accessibility input is rounded and clamped like a drag, but it does not call
                    // onRelease, so a sheet stays open.
                    setProgress { n ->
                        savePick(done, plan, sel, onPickState, n.roundToInt().coerceIn(done, PLAN_MAX))
                        true
                    }
                }
                .pointerInput(done, plan) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        // The down is consumed so an enclosing handler does not also act on the
                        // press.
                        down.consume()
                        // A tap selects too: the slot under the first touch is shown at once,
                        // before any movement.
                        sel.intValue = slotAt(done, trackW, down.position.x)
                        var x = down.position.x
                        while (true) {
                            val event = awaitPointerEvent()
                            // If the pointer that went down drops out of the event, the loop ends
                            // and the pick still commits at the last known x.
                            val ch = event.changes.firstOrNull { it.id == down.id } ?: break
                            // Only movement is consumed, so enclosing scroll or drag handlers
                            // treat the slide as already handled.
                            if (ch.positionChange() != Offset.Zero) ch.consume()
                            x = ch.position.x
                            // x is taken before this check, so the release event's own position is
                            // the one committed.
                            if (!ch.pressed) break
                            sel.intValue = slotAt(done, trackW, x)
                        }
                        // The commit uses the last reported x rather than `sel`, so the lift
                        // position decides. A lift past the right edge gives PLAN_MAX, and one
                        // left of the earned marks gives `done`. With an 800 px track, x = 150
                        // gives ceil(150 / 800 × 8) = ceil(1.5) = 2.
                        savePick(done, plan, sel, onPickState, slotAt(done, trackW, x))
                        onReleaseState.value?.invoke()
                    }
                },
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Earned marks take precedence over the pick: slots below `done` are always drawn
            // solid.
            repeat(PLAN_MAX) { i ->
                val state = when {
                    i < done -> 2   // scored → filled ink
                    i < sel.intValue -> 1  // tracked → half fill with an ink outline
                    else -> 0       // unset → hollow mute outline
                }
                Canvas(modifier = Modifier.weight(1f).aspectRatio(1f)) {
                    // Strokes straddle their path, so the outline is inset by half its width to
                    // stay inside the square.
                    val sw = 1.5.dp.toPx()
                    when (state) {
                        1 -> {
                            drawRect(c.half)
                            drawRect(
                                c.ink, Offset(sw / 2, sw / 2),
                                Size(size.width - sw, size.height - sw), style = Stroke(sw),
                            )
                        }
                        2 -> drawRect(c.ink)
                        else -> drawRect(
                            c.mute, Offset(sw / 2, sw / 2),
                            Size(size.width - sw, size.height - sw), style = Stroke(sw),
                        )
                    }
                }
            }
        }
    }
}

/** Slot under [x] while dragging: squares are equal-weight, so the slot is the ceiling of the
 *  position's share of the track, kept between [done] and [PLAN_MAX]. */
private fun slotAt(done: Int, trackW: MutableIntState, x: Float): Int =
    ceil(x / max(trackW.intValue, 1) * PLAN_MAX).toInt().coerceIn(done, PLAN_MAX)

/** Commit a pick: keep the local selection at or above [done] and report it when it differs from [plan]. */
private fun savePick(
    done: Int, plan: Int, sel: MutableIntState, onPickState: State<(Int) -> Unit>, value: Int,
) {
    // Only the local selection is raised to `done`. The callback receives `value` as given.
    sel.intValue = max(value, done)
    // Re-picking the current plan reports nothing.
    if (value != plan) onPickState.value(value)
}

/**
 * The drag-track in a bottom sheet titled [title]; the sheet closes shortly after a pick is committed.
 */
@Composable
fun PomoSheet(title: String, plan: Int, done: Int, focus: FocusSettings, onPick: (Int) -> Unit, onClose: () -> Unit) {
    val scope = rememberCoroutineScope()
    BottomCard(title = title, onDismiss = onClose) {
        // The sheet closes 220 ms after a commit. If the sheet leaves composition first, the scope
        // is cancelled and onClose from here never runs.
        PomoTrack(plan, done, focus, onPick, Modifier.padding(top = 4.dp, bottom = 4.dp),
            onRelease = { scope.launch { delay(220); onClose() } })
    }
}


/**
 * Tap target showing the planned and done tomatoes, or a hollow mute square when nothing is set.
 * Nothing is shown when nothing is set and it is disabled.
 */
@Composable
fun TomatoButton(
    plan: Int, done: Int, active: Boolean, label: String, enabled: Boolean,
    modifier: Modifier = Modifier, onClick: () -> Unit,
) {
    val c = Today.colors
    // `done` can exceed `plan`, so the larger of the two counts as set.
    val set = max(plan, done)
    // Zero set, locked: the trigger has nothing to say, so it is not here.
    if (set == 0 && !enabled) return
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .pressClick(label, pressScale = 0.92f, enabled = enabled, onClick = onClick)
            .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        if (set == 0) {
            // Zero set: a hollow mute square.
            Canvas(modifier = Modifier.size(7.dp)) {
                val sw = 1.dp.toPx()
                drawRect(c.mute, Offset(sw / 2, sw / 2), Size(size.width - sw, size.height - sw), style = Stroke(sw))
            }
        } else {
            // The marks are silenced; the button's `label` is what is spoken.
            Tomatoes(plan, done, active, label, Modifier.clearAndSetSemantics { })
        }
    }
}
