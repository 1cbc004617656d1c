/*
 * Renders a live item's title on one line in full ink colour with step type. When a callback is
 * given, it also reports where the title sits on screen each time the layout is positioned.
 */
package live.today.app.ui.today

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextOverflow
import live.today.app.data.Live
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

internal class BackgroundRowTitle(
    private val live: Live,
    private val c: TodayColors,
    private val onTitleBounds: ((Rect) -> Unit)?,
) {
    @Composable
    operator fun invoke() {
        // Reports the title's bounds in root coordinates only when someone listens.
        val modifier = if (onTitleBounds != null) {
            // Bounds are taken in root coordinates, so a listener can compare title rects from
            // different rows in the same coordinate space.
            Modifier.onGloballyPositioned(
                remember(onTitleBounds) {
                    { it: LayoutCoordinates -> onTitleBounds(it.boundsInRoot()) }
                }
            )
        } else {
            // With no listener, no positioning callback is attached at all.
            Modifier
        }
        Text(
            text = live.title,
            modifier = modifier,
            color = c.ink,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Today.type.step,
        )
    }
}
