package live.today.app.ui.components

import android.os.Build
import android.view.HapticFeedbackConstants
import androidx.compose.animation.Animatable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.platform.ViewConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.collapse
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.expand
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import live.today.app.R
import live.today.app.ui.theme.Today

// Minimum long-press window used when the square opens OPTIONS on long-press.
private const val MENU_PRESS_MS = 500L

/** Return a [ViewConfiguration] whose long-press window is at least [MENU_PRESS_MS].
 *  If [system]'s window is shorter it is raised to [MENU_PRESS_MS]; otherwise [system] is returned. */
fun withMenuPress(system: ViewConfiguration): ViewConfiguration =
    if (system.longPressTimeoutMillis < MENU_PRESS_MS)
        /**
         * Every other ViewConfiguration member is forwarded to system by delegation.
         */
        object : ViewConfiguration by system {
            override val longPressTimeoutMillis: Long get() = MENU_PRESS_MS
        }
    else
        system

/** Ease-out curve used for the tick draw-in and the ink ring. */
val EaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

/** The interactive square of a row.
 *  Visual stays a 20dp square inside a 44dp touch target; a11y semantics sit on the container.
 *  Tap calls [onTap]; long-press calls [onLongPress] (only when both handlers are set).
 *
 *  Entering DONE (with motion on):
 *   • fill snaps to ink, an ink ring expands and fades out (520ms);
 *   • after 90ms the tick draws in (200ms), then after 900ms the fill turns to the done color (400ms, 300ms delay).
 *  Optimistic guess: a tap sets the expected next state at once; a new [state] or a 5s timeout clears it.
 *   • expected[tap]: TODO→RUNNING · RUNNING→DONE · PARKED→RUNNING · DONE→TODO
 *
 *  [expandable] = true is the tutorial mode: visual fixed at TODO, a11y = action Expand/Collapse +
 *  stateDescription Expanded/Collapsed driven by [expanded]; taps make no guess. */
@Composable
fun StartSquare(
    state: SquareState,
    title: String,
    modifier: Modifier = Modifier,
    expandable: Boolean = false,
    expanded: Boolean = true,
    onTap: (() -> Unit)? = null,
    onLongPress: (() -> Unit)? = null,
) {
    val colors = Today.colors
    val haptics = LocalView.current

    // Optimistic guess: when non-null, the view shows the guessed next state instantly.
    var guessedTarget by remember { mutableStateOf<SquareState?>(null) }
    var lastStartTap by remember { mutableLongStateOf(0L) }
    // self-heal: a guess still standing after 5s is cleared
    LaunchedEffect(state) { guessedTarget = null }
    // Keyed on the guess, so each new guess restarts the 5s timer.
    LaunchedEffect(guessedTarget) {
        if (guessedTarget != null) {
            delay(5_000)
            guessedTarget = null
        }
    }
    // In tutorial mode the visual ignores both state and guess.
    val shown: SquareState = if (expandable) SquareState.TODO else guessedTarget ?: state

    val animate = Today.motion.animate
    // Initial values come from the first shown value, so a row already DONE appears finished. The
    // first effect run then takes the snap branch because prev equals shown.
    val tick = remember { Animatable(if (shown == SquareState.DONE) 1f else 0f) }
    val ring = remember { Animatable(0f) } // ink ring: 0 invisible → 1 faded out
    val fill = remember { Animatable(if (shown == SquareState.DONE) colors.done else Color.Transparent) }
    var prev by remember { mutableStateOf(shown) }

    LaunchedEffect(shown, colors) {
        val p = prev
        // prev is updated before any suspension, so if shown changes mid-animation and this effect
        // is cancelled, the next run compares against the latest shown value, not a stale one.
        prev = shown
        if (shown == SquareState.DONE && p != SquareState.DONE && animate) {
            fill.snapTo(colors.ink)
            launch { ring.snapTo(0f); ring.animateTo(1f, tween(520, easing = EaseOut)) }
            tick.snapTo(0f)
            delay(90)
            tick.animateTo(1f, tween(200, easing = EaseOut))
            delay(900)
            // tween(400, 300) means 400ms with a 300ms delay. Fill starts at about 90 + 200 + 900
            // + 300 = 1490ms and ends near 1890ms. The ring runs in parallel in its own child
            // coroutine.
            fill.animateTo(colors.done, tween(400, 300)) // color → done (after the tick is drawn)
        } else {
            fill.snapTo(if (shown == SquareState.DONE) colors.done else Color.Transparent)
            tick.snapTo(if (shown == SquareState.DONE) 1f else 0f)
            // 1 lies outside the 0.001..0.999 band the DONE branch draws, so any state reached
            // without the animation shows no ring.
            ring.snapTo(1f)
        }
    }

    // Press feedback: indication=null; pressed shrinks the square to 0.90 instead.
    val interaction = remember { MutableInteractionSource() }
    val press by interaction.collectIsPressedAsState()
    // At 0.90 the 20dp visual shrinks to 18dp while the 44dp touch target stays the same.
    val pressFactor = if (press) 0.90f else 1.0f

    // Tap: guess the next state (with haptics on completion), then call onTap.
    // A RUNNING square ignores taps within 600ms of the tap that started it.
    val handleTap: () -> Unit = remember(onTap, expandable, shown, haptics) {
        tap@{
            val now = System.currentTimeMillis()
            if (!expandable && shown == SquareState.RUNNING && now - lastStartTap < 600L) return@tap
            if (!expandable) {
                val next = expectedAfterTap(shown)
                if (next == SquareState.RUNNING) lastStartTap = now
                if (next == SquareState.DONE) {
                    // CONFIRM exists only from API 30, so older devices get KEYBOARD_TAP.
                    haptics.performHapticFeedback(
                        if (Build.VERSION.SDK_INT >= 30) HapticFeedbackConstants.CONFIRM
                        else HapticFeedbackConstants.KEYBOARD_TAP
                    )
                }
                // Set after haptics so the square redraws as the guessed state before onTap runs.
                guessedTarget = next
            }
            onTap?.invoke()
        }
    }

    // Pre-parsed path to avoid per-frame allocations; PathMeasure measures the same path instance; segment reused and reset() each frame.
    val tickPath = remember { pathOf("M5.5 10.5L8.5 13.5L14.5 7") }
    val pathMeasure = remember { PathMeasure().apply { setPath(tickPath, false) } }
    val dst = remember { Path() }

    val actLabel: String
    val stateText: String
    if (expandable) {
        // Tutorial expandable square: a11y = action + expand/collapse state; visual fixed at Todo.
        actLabel = stringResource(if (expanded) R.string.act_collapse else R.string.act_expand)
        stateText = stringResource(if (expanded) R.string.sq_expanded else R.string.sq_collapsed)
    } else {
        val actLabelRes = when (shown) {
            SquareState.TODO -> R.string.act_start
            SquareState.RUNNING -> R.string.act_finish
            SquareState.PARKED -> R.string.act_resume
            SquareState.DONE -> R.string.act_reopen
        }
        actLabel = stringResource(actLabelRes)
        val stateRes = when (shown) {
            SquareState.TODO -> R.string.sq_todo
            SquareState.RUNNING -> R.string.sq_running
            SquareState.PARKED -> R.string.sq_parked
            SquareState.DONE -> R.string.sq_done
        }
        stateText = stringResource(stateRes)
    }

    // A11y semantics: contentDescription + stateDescription, plus expand/collapse actions in tutorial mode.
    val baseModifier = modifier
        .size(44.dp)
        .semantics(mergeDescendants = false) {
            contentDescription = title
            stateDescription = stateText
            if (expandable) {
                // Accessibility expand/collapse goes through handleTap, which in tutorial mode
                // only calls onTap. Returning true reports the action as handled.
                if (expanded) collapse { handleTap(); true } else expand { handleTap(); true }
            }
        }
    // No onTap → no click handling.
    val optionsLabel = stringResource(R.string.start_options)
    val tappable = when {
        onTap == null -> baseModifier
        onLongPress != null -> baseModifier.combinedClickable(
            interactionSource = interaction,
            indication = null,
            onClickLabel = actLabel,
            role = Role.Button,
            onLongClickLabel = optionsLabel,
            onLongClick = {
                haptics.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                onLongPress()
            },
        ) { handleTap() }
        else -> baseModifier.clickable(
            interactionSource = interaction,
            indication = null,
            onClickLabel = actLabel,
            role = Role.Button,
        ) { handleTap() }
    }

    // With a long-press action, the long-press window is raised to at least MENU_PRESS_MS
    //   (see `withMenuPress`); without one the system configuration is used unchanged.
    val sysCfg = LocalViewConfiguration.current
    // Keyed on whether a long-press handler exists rather than on the lambda, so a new lambda
    // instance each recomposition doesn't rebuild the configuration.
    val menuPressConfig = remember(sysCfg, onLongPress != null) {
        if (onLongPress != null) withMenuPress(sysCfg) else sysCfg
    }

    // The Box is composed inside this provider, so the click modifier on it works with the raised
    // long-press window.
    CompositionLocalProvider(LocalViewConfiguration provides menuPressConfig) {
        Box(
            modifier = tappable,
            contentAlignment = Alignment.Center,
        ) {
            Canvas(
                modifier = Modifier
                    .size(20.dp)
                    .scale(pressFactor),
            ) {
                val radius = CornerRadius(2.dp.toPx())
                val stroke = 1.5.dp.toPx()
                when (shown) {
                    // A stroke is centred on its path, so insetting by half the width keeps the
                    // outline inside the 20dp bounds. With 1.5dp that is 0.75dp.
                    SquareState.TODO -> inset(stroke / 2) {
                        drawRoundRect(
                            color = colors.mute,
                            style = Stroke(width = stroke),
                            cornerRadius = radius,
                        )
                    }
                    SquareState.RUNNING -> {
                        drawRoundRect(color = colors.half, cornerRadius = radius)
                        inset(stroke / 2) {
                            drawRoundRect(
                                color = colors.ink,
                                style = Stroke(width = stroke),
                                cornerRadius = radius,
                            )
                        }
                    }
                    SquareState.PARKED -> {
                        drawRoundRect(color = colors.half, cornerRadius = radius)
                        inset(stroke / 2) {
                            drawRoundRect(
                                color = colors.ink3,
                                style = Stroke(width = stroke),
                                cornerRadius = radius,
                            )
                        }
                    }
                    SquareState.DONE -> {
                        drawRoundRect(color = fill.value, cornerRadius = radius)
                    // ink ring (0–520ms): grows from 1.0 to 1.9 of the square while fading out
                    if (ring.value in 0.001f..0.999f) {
                        // At ring.value 0.5 the ring is 1.45× the square at alpha 0.3. It stays
                        // centred because topLeft is offset by half the overflow.
                        val ringScale = 1f + 0.9f * ring.value
                        val rw = size.width * ringScale
                        drawRoundRect(
                            color = colors.ink.copy(alpha = 0.6f * (1f - ring.value)),
                            topLeft = Offset((size.width - rw) / 2f, (size.height - rw) / 2f),
                            size = Size(rw, rw),
                            cornerRadius = CornerRadius(2.dp.toPx()),
                            style = Stroke(width = 1.dp.toPx()),
                        )
                    }
                    // tick draw-in: draw the 20-unit path up to tick.value via a PathMeasure segment
                    val k = size.width / 20f
                    dst.reset()
                    // With tick.value = 0 the segment is empty and nothing is drawn. At 0.5 half
                    // the path length is drawn from the first point.
                    pathMeasure.getSegment(0f, pathMeasure.length * tick.value, dst, true)
                    // Path units map onto the 20dp canvas, so stroke width 2f is scaled too. At
                    // 2.75 px/dp the canvas is 55px, k = 2.75, and the stroke is 5.5px.
                    withTransform({ scale(k, k, Offset.Zero) }) {
                        drawPath(
                            path = dst,
                            color = colors.surface,
                            style = Stroke(width = 2f, cap = StrokeCap.Square),
                        )
                    }
                    }
                }
            }
        }
    }
}

/** Expected next state after a tap on the square. */
fun expectedAfterTap(s: SquareState): SquareState = when (s) {
    SquareState.TODO -> SquareState.RUNNING
    SquareState.RUNNING -> SquareState.DONE
    SquareState.PARKED -> SquareState.RUNNING
    SquareState.DONE -> SquareState.TODO
}
