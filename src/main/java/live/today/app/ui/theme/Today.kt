/*
 * Gives composables one entry point to theme tokens; colors, motion and canvas resolve from
 * composition locals at the call site, while type stays fixed.
 */
package live.today.app.ui.theme

import androidx.compose.runtime.Composable
import live.today.app.data.local.CanvasChoice
import live.today.app.ui.theme.Type as TypeScale

/** Read the theme tokens from any composable. */
object Today {
    val colors: TodayColors
        @Composable get() = LocalColors.current
    /**
     * Plain getter, so it is readable outside composition.
     */
    val type: TodayType get() = TypeScale
    val motion: TodayMotion
        @Composable get() = LocalMotion.current
    val canvas: CanvasChoice
        @Composable get() = LocalCanvas.current
}
