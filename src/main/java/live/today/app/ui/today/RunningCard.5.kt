package live.today.app.ui.today

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.combinedClickable
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.LocalViewConfiguration
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Live
import live.today.app.ui.isWide
import live.today.app.ui.components.Icon
import live.today.app.ui.components.SquareState
import live.today.app.ui.components.StartSquare
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.components.rememberNow
import live.today.app.ui.components.withMenuPress
import live.today.app.ui.theme.Today

@Composable
fun BackgroundRow(
    live: Live, cb: LiveCallbacks, modifier: Modifier = Modifier,
    separator: Boolean = false, onTitleBounds: ((Rect) -> Unit)? = null,
) {
    val colors = Today.colors; val type = Today.type
    val now = rememberNow(); val wide = isWide(); val view = LocalView.current
    // A real pressed state on the name tap target, painted as the well colour.
    val press = remember { MutableInteractionSource() }
    // With indication = null below, this colour swap is the only visual press feedback on the row
    // body.
    val pressed by press.collectIsPressedAsState()
    val menu = cb.onMenu
    val rowHeight = if (wide) 44.dp else 46.dp
    val frontDesc = androidx.compose.ui.res.stringResource(
        R.string.row_to_front, live.title)
    val clock = rowClock(live, now)
    // Serve the long press on the short threshold (LocalViewConfiguration) from these
    // row surfaces.
    val vc = LocalViewConfiguration.current
    // Keyed on vc, so the tightened configuration is rebuilt only when the outer one changes
    // rather than on every recomposition, and only this row's descendants see it.
    remember(vc) { withMenuPress(vc) }.let { tight -> CompositionLocalProvider(LocalViewConfiguration provides tight) {
    Row(modifier.fillMaxWidth()
          .then(if (separator) Modifier.drawBehind {
              // A 1dp stroke centred at y = 0.5dp covers 0 to 1dp, so the hairline sits wholly
              // inside the row's top edge instead of half clipped.
              drawLine(colors.hair, Offset(0f, 0.5.dp.toPx()),
                  Offset(size.width, 0.5.dp.toPx()), 1.dp.toPx()) } else Modifier),
        verticalAlignment = Alignment.CenterVertically) {
        Row(Modifier.weight(1f).heightIn(min = rowHeight)
            .background(if (pressed) colors.well else Color.Transparent)
            .semantics { contentDescription = frontDesc }
            // Long-holding a row body opens the menu, like the menu button. Inert when
            // the callbacks carry no menu.
            .combinedClickable(interactionSource = press, indication = null,
                role = Role.Button, onLongClickLabel = androidx.compose.ui.res.stringResource(
                    R.string.row_more),
                onLongClick = menu?.let { bring -> {
                    // The haptic fires before the menu callback, so the buzz comes even if opening
                    // the menu is slow.
                    view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); bring(live) } },
                onClick = { cb.onFront(live) })
            .padding(start = if (wide) 19.dp else 15.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // The crumb is shown only on wide layouts; the phone keeps the title alone.
            val titleLine = @Composable {
                // Bounds are in window coordinates and are reported again on every layout pass;
                // with no callback nothing is reported.
                Text(live.title,
                    Modifier.onGloballyPositioned { onTitleBounds?.invoke(it.boundsInWindow()) },
                    colors.ink, style = type.body)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                if (wide && live.crumb.isNotEmpty())
                    CrumbThenTitle({
                        // For example, a crumb of ["Home", "Work"] shows as "Home / Work".
                        Text(live.crumb.joinToString(" / "), color = colors.ink3, style = type.body)
                    }, titleLine)
                else titleLine()
            }
            // Tabular lining digits for the clock.
            Text(clock, Modifier.padding(start = 12.dp).widthIn(min = 58.dp), colors.ink2,
                style = type.body.copy(fontFeatureSettings = "tnum, lnum"),
                textAlign = TextAlign.End, softWrap = false, maxLines = 1)
        }
        // The menu button appears only on wide layouts; on phones the long press is the only path
        // to the menu, and with no menu neither path exists.
        if (wide && menu != null) Box(Modifier.size(40.dp).pressClick(
            label = androidx.compose.ui.res.stringResource(
                R.string.row_more_for, live.title),
            scale = 0.92f) { menu(live) },
            contentAlignment = Alignment.Center) {
            Icon(TodayIcon.More, null, colors.ink3, 16.dp)
        }
        // Completing is separate from the body tap, which only brings the live item to the front.
        StartSquare(SquareState.RUNNING, live.title, Modifier.padding(end = 2.dp),
            onClick = { cb.onComplete(live) })
    }
    } }
}
