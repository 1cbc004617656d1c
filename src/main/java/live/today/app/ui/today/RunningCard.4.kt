package live.today.app.ui.today

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import live.today.app.R
import live.today.app.data.Live
import live.today.app.ui.clockText
import live.today.app.ui.sideText
import live.today.app.ui.theme.Today

/**
 * Expects exactly two children, crumb then title. The crumb is capped at two thirds of the width
 * (maxWidth 300 gives it at most 200); the title may use all 300.
 */
private val crumbThenTitleMeasurePolicy = MeasurePolicy { measurables, constraints ->
    val crumbCap = (constraints.maxWidth * (2f / 3f)).toInt()
    val crumb = measurables[0].measure(constraints.copy(minWidth = 0, maxWidth = crumbCap))
    val title = measurables[1].measure(constraints.copy(minWidth = 0, maxWidth = constraints.maxWidth))
    // The block always takes the full max width, and its height is both rows stacked.
    layout(constraints.maxWidth, crumb.height + title.height) {
        crumb.placeRelative(0, 0)
        title.placeRelative(0, crumb.height)
    }
}

@Composable
private fun rowClock(live: Live, now: Long): AnnotatedString {
    val colors = Today.colors
    val context = LocalContext.current
    val time = clockText(live, now)
    // for a break, the label text before and after the placeholder wraps the time
    val tag = if (live.isBreak) stringResource(R.string.row_break, "\u0001").split("\u0001")
        else listOf("", "")
    val time2 = sideText(context.resources, live, now)
    return buildAnnotatedString {
        withStyle(SpanStyle(color = colors.ink3, fontSize = 12.sp)) {
            append(tag.first())
        }
        append(time)
        withStyle(SpanStyle(color = colors.ink3, fontSize = 12.sp)) {
            append(tag.last())
            // Side text trails the label after one space in the same muted style, and is skipped
            // when null.
            if (time2 != null) append(" $time2")
        }
    }
}

/** The left crumb, then the title line under it - one block, the title under the
 * crumb flush left. */
@Composable
private fun CrumbThenTitle(
    crumb: @Composable () -> Unit,
    title: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Emit order matters: crumb becomes measurables[0] and title measurables[1].
    Layout(content = { crumb(); title() }, modifier = modifier, measurePolicy = crumbThenTitleMeasurePolicy)
}
