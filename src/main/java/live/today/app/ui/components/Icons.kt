/*
 * Draws a TodayIcon by parsing its stroke and fill path strings into Compose paths and painting
 * them in the tint on a square Canvas. Paths are remembered per icon, so recomposition with the
 * same icon reuses them. Drawing scales the 24-unit grid to the canvas, outlines the stroke path
 * first and fills the fill path over it. pathOf parses a string the same way but without caching.
 */
package live.today.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import live.today.app.ui.theme.Today

@Composable
fun Icon(
    icon: TodayIcon,
    modifier: Modifier = Modifier,
    tint: Color = Today.colors.ink,
    size: Dp = 22.dp,
    contentDescription: String? = null,
) {
    // An empty path string yields null, so that layer is skipped when drawing.
    val strokePath = remember(icon) { if (icon.stroke.isEmpty()) null else PathParser().parsePathString(icon.stroke).toPath() }
    val fillPath = remember(icon) { if (icon.fill.isEmpty()) null else PathParser().parsePathString(icon.fill).toPath() }
    // Semantics are added only when a description is given, so an icon without one adds no
    // description for accessibility.
    val a11y = if (contentDescription != null) {
        modifier.semantics {
            this.contentDescription = contentDescription
        }
    } else {
        modifier
    }
    Canvas(
        modifier = a11y.size(size),
        onDraw = {
            // Icon paths are authored on a 24x24 grid.
            val scale = this.size.minDimension / 24f
            withTransform({ scale(scale, scale, Offset.Zero) }) {
                strokePath?.let {
                    drawPath(
                        path = it,
                        color = tint,
                        style = Stroke(
                            width = 1.6f,
                            cap = StrokeCap.Square,
                            join = StrokeJoin.Miter,
                        ),
                    )
                }
                // The fill is drawn after the stroke, so it paints over any overlap.
                fillPath?.let { drawPath(path = it, color = tint) }
            }
        },
    )
}

fun pathOf(d: String): Path = PathParser().parsePathString(d).toPath()
