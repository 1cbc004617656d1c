/*
 * Lays out two children side by side: a crumb first, then a title. The title is measured first,
 * against the width left after a capped crumb allowance and the gap. The crumb then takes whatever
 * room the title left, up to its own natural width. Both children are vertically centred in the
 * taller of the two heights.
 */
package live.today.app.ui.today

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object CrumbThenTitleMeasurePolicy : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        val gap = 6.dp.roundToPx()
        // While the title is sized, the crumb reserves at most this width;
        // the crumb then gets whatever room the title left, up to its own width.
        val crumbCap = 40.dp.roundToPx()
        // Halving Int.MAX_VALUE for unbounded width keeps the later subtractions away from integer
        // overflow.
        val maxWidth = if (constraints.hasBoundedWidth) constraints.maxWidth else Int.MAX_VALUE / 2
        // The order matters: the first child is always treated as the crumb and the second as the
        // title, and there must be at least two.
        val crumb = measurables[0]
        val title = measurables[1]
        val crumbWidth = crumb.maxIntrinsicWidth(Int.MAX_VALUE)
        val crumbBudget = crumbWidth.coerceAtMost(crumbCap)
        // At density 1 with maxWidth 300, a crumb 100 wide gives crumbBudget 40, so titleMax is
        // min(titleWidth, 300 - 40 - 6 = 254). A title 200 wide then leaves the crumb min(300 -
        // 200 - 6, 100) = 94, for a total width of 300.
        val titleMax = title.maxIntrinsicWidth(Int.MAX_VALUE)
            .coerceAtMost((maxWidth - crumbBudget - gap).coerceAtLeast(0))
        val titlePlaced = title.measure(Constraints(maxWidth = titleMax))
        val crumbMax = (maxWidth - titlePlaced.width - gap).coerceAtLeast(0)
            .coerceAtMost(crumbWidth)
        val crumbPlaced = crumb.measure(Constraints(maxWidth = crumbMax))
        val height = maxOf(crumbPlaced.height, titlePlaced.height)
        // The gap is counted even when the crumb measures zero wide.
        val width = crumbPlaced.width + gap + titlePlaced.width
        return layout(width, height) {
            crumbPlaced.placeRelative(0, (height - crumbPlaced.height) / 2)
            titlePlaced.placeRelative(crumbPlaced.width + gap, (height - titlePlaced.height) / 2)
        }
    }
}
