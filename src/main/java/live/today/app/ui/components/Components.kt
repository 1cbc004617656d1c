package live.today.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

import kotlin.math.sin
import kotlinx.coroutines.delay

import live.today.app.ui.theme.Today

/**
 * The shared, theme-aware primitives: press feedback, buttons, chips,
 * segmented controls, hairlines, the tomato glyphs, the wave fill, the QR code,
 * page and board headings, and the clock-driven "now".
 * Every component reads `Today.colors` / `Today.type` / `Today.motion`, so it
 * follows the theme automatically.
 */

/** Page gutter. */
val Gutter = 12.dp

/** Content column cap on wide screens. */
val ContentMax = 640.dp

/**
 * Horizontal gutter for a page on `maxWidth`: [Gutter] on narrow screens, and on
 * wide windows a gutter wide enough to center the content to [ContentMax].
 */
fun boardGutter(maxWidth: Dp): Dp = maxOf(Gutter, (maxWidth - ContentMax) / 2f)

/**
 * The tiny press feedback common to every tappable surface: a scale-down to
 * [pressScale] while pressed and enabled, with no ripple indication.
 * [role]/[label] supply the a11y surface.
 */
fun Modifier.pressClick(
    label: String? = null,
    role: Role = Role.Button,
    pressScale: Float = 0.97f,
    enabled: Boolean = true,
    onClick: () -> Unit,
): Modifier = composed {
    // Using composed gives each call site its own remembered interaction source. The clickable
    // below feeds it, and the pressed state is read from it.
    val interaction = remember { MutableInteractionSource() }
    val pressed = interaction.collectIsPressedAsState().value
    // Holding the scale at 1 when disabled keeps a disabled target from reacting to a press.
    val motionAwareScale = if (pressed && enabled) pressScale else 1f
    this
        .scale(motionAwareScale)
        .then(
            if (label != null) Modifier.semantics { contentDescription = label } else Modifier,
        )
        .clickable(
            interactionSource = interaction,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = onClick,
        )
}

/** The solid ink call-to-action (primary). `.act.ink`. */
@Composable
fun InkButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Today.colors
    // The padding sits inside pressClick, so the side padding is part of the tap target.
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(if (enabled) c.ink else c.hair2)
            .pressClick(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) c.surface else c.ink3, maxLines = 1, style = Today.type.button)
    }
}

/** The outline secondary. `.act.line`. */
@Composable
fun LineButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Today.colors
    Box(
        modifier = modifier
            .heightIn(min = 44.dp)
            .background(c.surface)
            .border(1.dp, c.hair2)
            .pressClick(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (enabled) c.ink else c.ink3, maxLines = 1, style = Today.type.button)
    }
}

/**
 * A flat, icon-only 56×44dp button. [filled] selects the solid-ink
 * call-to-action look vs the default paper fill with a hair border.
 * Presses scale to `0.92`.
 */
@Composable
fun IconAction(
    icon: TodayIcon,
    label: String,
    filled: Boolean,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val c = Today.colors
    Box(
        modifier = modifier
            .size(width = 56.dp, height = 44.dp)
            .then(
                if (filled) Modifier.background(c.ink)
                else Modifier.background(c.surface).border(1.dp, c.hair2),
            )
            .pressClick(label = label, pressScale = 0.92f, enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, tint = if (filled) c.surface else c.ink, size = 20.dp)
    }
}

/**
 * A bare 44dp icon tap target — no fill or border — with the shared
 * [pressClick] feedback and a11y label. [tint] defaults to `ink`.
 */
@Composable
fun IconTap(
    icon: TodayIcon,
    label: String,
    modifier: Modifier = Modifier,
    tint: Color = Today.colors.ink,
    onClick: () -> Unit,
) {
    Box(
        modifier = modifier
            .size(44.dp)
            .pressClick(label = label, pressScale = 0.92f, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, tint = tint, size = 22.dp)
    }
}

/**
 * A filter chip (`.chip`). The selected state is exposed through selected
 * semantics with `Role.RadioButton`, plus the color change.
 */
@Composable
fun Chip(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = Today.colors
    Box(
        modifier = modifier
            .heightIn(min = 36.dp)
            .then(
                if (selected) Modifier.background(c.ink)
                else Modifier.background(c.surface).border(1.dp, c.hair2),
            )
            .semantics { this.selected = selected }
            .pressClick(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) c.surface else c.ink2, maxLines = 1, style = Today.type.meta)
    }
}

/**
 * An icon-only 48×36dp filter chip; [label] keeps the a11y name.
 */
@Composable
fun IconChip(
    icon: TodayIcon,
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val c = Today.colors
    Box(
        modifier = modifier
            .size(width = 48.dp, height = 36.dp)
            .then(
                if (selected) Modifier.background(c.ink)
                else Modifier.background(c.surface).border(1.dp, c.hair2),
            )
            .semantics { this.selected = selected }
            .pressClick(role = Role.RadioButton, label = label, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, tint = if (selected) c.surface else c.ink2, size = 18.dp)
    }
}

/**
 * A segmented control (`.seg`) exposed as a selectable group. [options] index
 * 0..n, [selected] is the active index; tapping a segment reports its index
 * through [onSelect].
 */
@Composable
fun Segmented(
    options: List<String>,
    selected: Int,
    label: String,
    modifier: Modifier = Modifier,
    equalWidth: Boolean = false,
    onSelect: (Int) -> Unit,
) {
    val c = Today.colors
    Row(
        modifier = modifier
            .height(IntrinsicSize.Min)
            .border(1.dp, c.hair2)
            .semantics { contentDescription = label }
            .selectableGroup(),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, option ->
            val active = i == selected
            // IntrinsicSize.Min on the row plus fillMaxHeight here makes every cell as tall as the
            // tallest, so the backgrounds line up. Without equalWidth, each cell takes its text
            // width, at least 56dp. An out-of-range selected leaves no cell active.
            val cellModifier = (if (equalWidth) Modifier.weight(1f) else Modifier)
                .heightIn(min = 34.dp)
                .fillMaxHeight()
                .widthIn(min = 56.dp)
                .background(if (active) c.ink else c.surface)
                .semantics { this.selected = active }
                .pressClick(role = Role.RadioButton, onClick = { onSelect(i) })
                .padding(horizontal = 12.dp)
            Box(modifier = cellModifier, contentAlignment = Alignment.Center) {
                Text(
                    text = option,
                    color = if (active) c.surface else c.ink2,
                    maxLines = 1,
                    style = Today.type.meta,
                )
            }
        }
    }
}

/** A 1dp hairline divider (`--hair2`). */
@Composable
fun Hairline(
    modifier: Modifier = Modifier,
    color: Color = Today.colors.hair2,
) {
    Box(modifier.fillMaxWidth().height(1.dp).background(color))
}

/**
 * A row of tomato glyphs (`.tomatoes`) — filled (ink), empty (outlined),
 * an optional trailing half (ink ring), plus a `+N` overflow past 4.
 * The whole run is one a11y summary.
 *
 * @param est estimated pomodoros
 * @param done completed full pomodoros
 * @param halfTrailing whether to render a half tomato right after [done]
 */
@Composable
fun Tomatoes(
    est: Int,
    done: Int,
    halfTrailing: Boolean,
    label: String,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    // A done count above est is still drawn: est 3 with done 5 gives total 5, four filled glyphs
    // and "+1".
    val total = maxOf(est, done)
    // Nothing is emitted when both counts are zero, not even the a11y label.
    if (total == 0) return
    Row(
        modifier = modifier.semantics(mergeDescendants = true) { contentDescription = label },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Draw up to 4 glyphs, 3dp gaps.
        Canvas(
            modifier = Modifier.size(width = (minOf(total, 4) * 10 - 3).dp, height = 7.dp),
        ) {
            // Each glyph is 7dp with a 3dp gap, so slot i starts at (i - 1) * 10dp and four glyphs
            // need 4 * 10 - 3 = 37dp. This must match the Canvas width computed above.
            val shown = minOf(total, 4)
            for (i in 1..shown) {
                val x = (i - 1) * 10.dp.toPx()
                val s = 7.dp.toPx()
                when {
                    // Branch order matters. A filled glyph wins over the half, so the half only
                    // shows in slot done + 1, and never once done reaches 4.
                    i <= done -> drawRect(color = c.ink, topLeft = Offset(x, 0f), size = Size(s, s))
                    halfTrailing && i == done + 1 -> {
                        // ink ring
                        val inner = 0.75.dp.toPx()
                        // The inset keeps the stroke inside the 7dp cell. A stroke is centred on
                        // the rect edge, so shrinking each side by half the 1.5dp width (0.75dp)
                        // puts the ring's outer edge on the cell bound. The right inset is
                        // measured from the canvas edge: glyph 2 (x = 10dp) on a 37dp canvas gets
                        // 37 - 10 - 7 + 0.75 = 20.75dp, so the ring's right edge lands at 16.25dp.
                        inset(x + inner, inner, size.width - x - s + inner, inner) {
                            drawRect(c.ink, style = Stroke(width = 1.5.dp.toPx()))
                        }
                    }
                    else -> {
                        // This uses the same half-stroke inset as the ring, here 0.5dp per side
                        // for the 1dp outline.
                        val inner = 0.5.dp.toPx()
                        inset(x + inner, inner, size.width - x - s + inner, inner) {
                            drawRect(c.ink3, style = Stroke(width = 1.dp.toPx()))
                        }
                    }
                }
            }
        }
        // The count covers every glyph past the fourth, filled or empty: est 6 with done 2 shows 2
        // filled, 2 empty and "+2".
        if (total > 4) {
            Text(
                "+${total - 4}",
                color = c.ink3,
                style = Today.type.meta,
                modifier = Modifier.padding(start = 4.dp),
            )
        }
    }
}

/**
 * The current epoch-ms time from [Today.motion]'s clock. When the motion
 * settings tick, the value is refreshed while the lifecycle is STARTED.
 */
@Composable
fun rememberNow(): Long {
    val motion = Today.motion
    // The initial time is read once, on first composition. Later values come only from the effect
    // below, so with ticks off the value stays at that first reading.
    var now by remember { mutableLongStateOf(motion.clock.now()) }
    if (motion.ticks) {
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        // The effect is keyed on the clock and lifecycle, so a new clock or owner restarts it.
        // When ticks turns false the effect leaves composition and is cancelled, and the last
        // value is kept.
        LaunchedEffect(motion.clock, lifecycle) {
            // The block runs each time the lifecycle enters STARTED and reads the clock once a
            // second until the lifecycle drops below STARTED, so the value keeps advancing.
            lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    now = motion.clock.now()
                    delay(1000)
                }
            }
        }
    }
    return now
}

/**
 * A wave fill whose height follows [progress] (0..1): two layered waves in a
 * tint composited over the surface — the half tint in [isHalfMode], a faint
 * ink otherwise. The waves drift over a 7s loop when animation is on and
 * [animateDisabled] is false; [animateDisabled] also dims the fill to 60%.
 */
@Composable
fun ChargeFill(
    progress: Float,
    isHalfMode: Boolean,
    animateDisabled: Boolean,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    val motion = Today.motion
    // The infinite transition is only composed in this branch. Turning animation off drops it, and
    // turning it back on restarts the drift from phase 0.
    val wave = if (motion.animate && !animateDisabled) {
        val phase by rememberInfiniteTransition(label = "wave")
            .animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(
                    animation = tween(7000, easing = LinearEasing),
                    repeatMode = RepeatMode.Restart,
                ),
                label = "slow",
            )
        phase
    } else {
        0.25f
    }
    val base = if (isHalfMode) c.half else c.ink
    val alpha = if (isHalfMode) {
        if (c.isDark) 0.5f else 0.55f
    } else {
        0.06f
    }
    // Compositing to an opaque color first keeps whatever lies behind the canvas from showing
    // through. For example, ink at 0.06 gives each channel 0.06 * ink + 0.94 * surface.
    val fillColor = compositeOver(base.copy(alpha = alpha), c.surface)
    val fillAlpha = if (animateDisabled) 0.6f else 1f

    Canvas(modifier = modifier) {
        // Wave surface measured from the top: a full progress fills the whole height.
        val level = size.height * (1f - progress.coerceIn(0f, 1f))
        fun drawWave(level: Float, color: Color, amplitude: Float, wavelength: Float, phase: Float) {
            // At zero progress the level equals the height and nothing is drawn, so no crests poke
            // above the bottom edge. The second wave sits 3dp lower and can return here while the
            // first still draws.
            if (level >= size.height) return
            val path = Path()
            // Starting at the bottom-left and closing along the bottom makes the filled area
            // everything under the curve.
            path.moveTo(0f, size.height)
            var x = 0f
            // The curve is sampled every 6px, and the loop runs one step past the right edge so
            // the last segment reaches it before the path drops to the bottom-right corner.
            while (x <= size.width + 6f) {
                // One phase unit equals one wavelength, so the 0..1 loop slides the first wave
                // exactly one wavelength and the Restart jump back to 0 repeats the same shape.
                // The static 0.25 puts the first wave at its sine peak at x = 0.
                val y = level + amplitude * sin(
                    (x / wavelength + phase) * 2 * Math.PI,
                ).toFloat()
                path.lineTo(x, y)
                x += 6f
            }
            path.lineTo(size.width, size.height)
            path.close()
            drawPath(path, color)
        }
        // Both waves share one color. When dimmed to 0.6, the band where they overlap reaches 1 -
        // 0.4 * 0.4 = 0.84 alpha. At full alpha the opaque fill hides the overlap.
        drawWave(level, fillColor.copy(alpha = fillAlpha), 7.dp.toPx(), size.width * 1.1f, wave)
        // The second wave moves the opposite way at twice the first wave's rate. Its fixed 0.3
        // offset keeps the two crests apart at rest.
        drawWave(level + 3.dp.toPx(), fillColor.copy(alpha = fillAlpha), 4.dp.toPx(), size.width * 0.7f, 0.3f + (-wave) * 2f)
    }
}

/**
 * Source-over compositing of a translucent color over the surface, giving an
 * opaque result. Pure color math.
 */
private fun compositeOver(fg: Color, bg: Color): Color {
    // This is a straight, channel-by-channel mix. The alpha of bg is ignored and the result is
    // always opaque.
    val a = fg.alpha
    return Color(
        red = fg.red * a + bg.red * (1f - a),
        green = fg.green * a + bg.green * (1f - a),
        blue = fg.blue * a + bg.blue * (1f - a),
        alpha = 1f,
    )
}

/**
 * A QR code encoded with ZXing at error correction `M` with a 4-module quiet
 * zone, drawn on white with runs of dark modules merged into single rects.
 *
 * @param muted dims the modules to `#BDBDBD` instead of black.
 */
@Composable
fun QrCode(
    text: String,
    label: String,
    modifier: Modifier = Modifier,
    muted: Boolean = false,
) {
    val matrix = remember(text) {
        // Width and height 0 make ZXing return the bare module grid, one matrix cell per module
        // with the 4-module margin included, so all scaling happens in the Canvas. Encoding runs
        // during composition and is redone only when text changes. It throws for empty text or
        // content too large for a QR code.
        QRCodeWriter().encode(
            text,
            BarcodeFormat.QR_CODE,
            0,
            0,
            mapOf(
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
                EncodeHintType.MARGIN to 4, // quiet zone
            ),
        )
    }
    val dim = Color(0xFFBDBDBD)
    Canvas(
        modifier = modifier.semantics { contentDescription = label },
    ) {
        // The whole canvas is painted white first, so the quiet zone and any space beside a
        // non-square grid stay light in every theme.
        drawRect(Color.White)
        val n = matrix.width
        // Cells are square and sized by the shorter side, so on a non-square canvas the code sits
        // at the top-left. The cell size is usually fractional, e.g. 200px over 33 modules is
        // about 6.06px.
        val cell = size.minDimension / n
        val fg = if (muted) dim else Color.Black
        for (y in 0 until n) {
            // Run-length the dark modules to keep the draw-call count low.
            var x = 0
            while (x < n) {
                if (matrix.get(x, y)) {
                    // A run spans consecutive dark modules in the row. Its rect is padded by 0.5px
                    // in both directions so fractional cell edges overlap instead of leaving seams
                    // between rects and rows.
                    var run = 1
                    while (x + run < n && matrix.get(x + run, y)) run++
                    drawRect(
                        fg,
                        topLeft = Offset(x * cell, y * cell),
                        size = Size(cell * run + 0.5f, cell + 0.5f),
                    )
                    // Skipping the whole run means each dark module is drawn exactly once.
                    x += run
                } else {
                    x++
                }
            }
        }
    }
}

/**
 * The page head (`.phead`): a row of leading (44×44) / centered title with an
 * optional [meta] and [subtitle] / trailing (44×44) slots, then an optional [actions]
 * row, on a full-width surface plate closed by a bottom [Hairline].
 */
@Composable
fun PageHead(
    title: String,
    meta: String? = null,
    subtitle: String? = null,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    actions: (@Composable RowScope.() -> Unit)? = null,
) {
    val c = Today.colors
    Column(
        modifier
            .fillMaxWidth()
            .background(c.surface),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // 44×44 fixed slots so the title centers between equal sides.
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                leading?.invoke()
            }
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = title,
                    style = Today.type.pageTitle,
                    color = c.ink,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.semantics { heading() },
                )
                if (meta != null) {
                    Text(meta, style = Today.type.meta, color = c.ink3, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (subtitle != null) {
                    Text(
                        text = subtitle,
                        style = Today.type.meta.copy(fontSize = 12.sp),
                        color = c.ink3,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Box(Modifier.size(44.dp), contentAlignment = Alignment.Center) {
                trailing?.invoke()
            }
        }
        // Optional control row under the title.
        if (actions != null) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) { actions() }
        }
        Hairline()
    }
}

/**
 * A board section heading (`.h`): the title, an optional [meta] string, and an
 * optional trailing text action shown when both [actionLabel] and [onAction]
 * are given.
 */
@Composable
fun BoardHeading(
    title: String,
    meta: String?,
    modifier: Modifier = Modifier,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null,
) {
    val c = Today.colors
    Row(
        modifier = modifier.fillMaxWidth().padding(start = 2.dp, top = 18.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = title,
            style = Today.type.panelTitle.copy(fontSize = 15.sp),
            color = c.ink,
            modifier = Modifier.semantics { heading() },
        )
        if (meta != null) {
            Text(meta, style = Today.type.meta, color = c.ink3, modifier = Modifier.padding(start = 8.dp))
        }
        // This weighted empty box pushes the action to the row's end, while title and meta keep
        // their natural widths.
        Box(Modifier.weight(1f))
        // The action needs both a label and a handler; either one alone shows nothing.
        if (actionLabel != null && onAction != null) {
            Box(
                modifier = Modifier
                    .heightIn(min = 40.dp)
                    .pressClick(onClick = onAction)
                    .padding(horizontal = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(actionLabel, style = Today.type.meta, color = c.ink2)
            }
        }
    }
}
