/*
 * Draws how a day's seconds split into work, rest and unrecorded time, both as a stacked canvas
 * bar and as text lines. In the bar, imported time is hatched. ShareBar lays the segments left to
 * right in a fixed order, advancing one x offset, and drawTimeClass picks the fill or hatch for
 * each piece. ShareItems and ShareLine repeat the same figures as one readable string per class,
 * next to a ClassSwatch. DayShareRow puts a label, a thin bar and one percentage in a single row.
 */
package live.today.app.ui.components

import android.content.res.Resources
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.R
import live.today.app.data.Shares
import live.today.app.ui.minutesText
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

/**
 * Diagonal hatching clipped to the given rectangle; marks imported time.
 */
fun DrawScope.hatch(color: Color, topLeft: Offset, size: Size, stroke: Float = 1.5f.dp.toPx(), period: Float = 4.dp.toPx()) {
    clipRect(topLeft.x, topLeft.y, topLeft.x + size.width, topLeft.y + size.height) {
        // Starting one height to the left makes the first 45° line, which rises by the height over
        // the same width, reach the bottom-left corner. For x=0, width 40, height 12 and period 4,
        // lines start at -12, -8 … 36, which is 13 lines. The clip trims the overhang.
        var x = topLeft.x - size.height
        while (x < topLeft.x + size.width) {
            drawLine(color, Offset(x, topLeft.y + size.height), Offset(x + size.height, topLeft.y), strokeWidth = stroke)
            x += period
        }
    }
}

/**
 * Unimported time and unrecorded time get a solid fill. Imported work or rest gets the well colour
 * with ink hatching for work or mute hatching for rest, so it stays apart from solid segments of
 * the same class.
 */
fun DrawScope.drawTimeClass(kind: TimeClass, imported: Boolean, c: TodayColors, topLeft: Offset, size: Size) {
    val base = when (kind) {
        TimeClass.WORK -> c.ink
        TimeClass.REST -> c.half
        TimeClass.NONE -> c.well
    }
    if (!imported || kind == TimeClass.NONE) {
        drawRect(base, topLeft, size)
        return
    }
    drawRect(c.well, topLeft, size)
    hatch(if (kind == TimeClass.WORK) c.ink else c.mute, topLeft, size)
}

/**
 * The shares bar: one stacked bar of work / rest / unrecorded ([Shares]), with imported
 * segments hatched. Segments are sized from fractions × canvas width.
 */
@Composable
fun ShareBar(
    shares: Shares,
    workImported: Long,
    restImported: Long,
    modifier: Modifier = Modifier,
    height: Dp = 12.dp,
) {
    val c = Today.colors
    Canvas(
        modifier
            .fillMaxWidth()
            .height(height)
            .clearAndSetSemantics {},
    ) {
        // Clamping to 1 avoids dividing by zero on an empty day. Every segment then has zero
        // width, and only the well background shows.
        val total = shares.seconds.coerceAtLeast(1L).toFloat()
        var x = 0f
        fun segment(tc: TimeClass, seconds: Long, imported: Long) {
            val w = size.width * seconds / total
            if (w <= 0f) return
            // The hand-entered part is drawn first and the imported part sits at the right end of
            // its segment. With width 300, total 3600, work 1800 and 600 imported, w=150 and
            // hand=100, so x 100–150 is hatched. An import larger than the segment clamps hand to
            // 0 and hatches the whole segment.
            val hand = size.width * (seconds - imported).coerceAtLeast(0L) / total
            if (hand > 0f) drawTimeClass(tc, false, c, Offset(x, 0f), Size(hand, size.height))
            if (w - hand > 0f) drawTimeClass(tc, true, c, Offset(x + hand, 0f), Size(w - hand, size.height))
            x += w
        }
        // The background shows through any width that the three segments leave unfilled.
        drawRect(c.well)
        segment(TimeClass.WORK, shares.work, workImported)
        segment(TimeClass.REST, shares.rest, restImported)
        segment(TimeClass.NONE, shares.unrecorded, 0L)
    }
}

@Composable
fun ClassSwatch(kind: TimeClass, modifier: Modifier = Modifier, imported: Boolean = false) {
    val c = Today.colors
    Canvas(modifier.size(10.dp).clearAndSetSemantics {}) {
        drawTimeClass(kind, imported, c, Offset.Zero, size)
        // The swatch for unrecorded time is filled with the well colour, so without this hair
        // outline it would not stand out from the background.
        if (kind == TimeClass.NONE) drawRect(c.hair2, style = Stroke(width = 1.dp.toPx()))
    }
}

/**
 * Breakdown lines under a [ShareBar]. In rest mode the unrecorded line is left out.
 */
@Composable
fun ShareItems(
    shares: Shares,
    workImported: Long,
    restImported: Long,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        ShareLine(TimeClass.WORK, stringResource(R.string.cov_work), shares.work, shares, workImported)
        // Auto-break time is part of rest and is named on the rest line.
        ShareLine(TimeClass.REST, stringResource(R.string.cov_rest), shares.rest, shares, restImported,
            auto = shares.restAuto)
        // In rest mode no unrecorded line is shown, so unrecorded time is not named.
        if (!shares.restMode) {
            ShareLine(TimeClass.NONE, stringResource(R.string.cov_none), shares.unrecorded, shares, 0L)
        }
    }
}

@Composable
// Auto-break rest sub-line, only passed for the rest line.
@Suppress("LongParameterList")
private fun ShareLine(kind: TimeClass, label: String, seconds: Long, shares: Shares, workImported: Long, auto: Long = 0L) {
    val c = Today.colors
    val res = LocalContext.current.resources
    // One string per row: TalkBack otherwise reads a column of bare numbers beside the dots.
    val desc = buildString {
        append(label).append(' ')
        append(duration(res, seconds)).append(" · ").append(shares.percent(seconds)).append('%')
        // A sub-minute import is not mentioned.
        if (workImported >= 60L) append(res.getString(R.string.cov_of_which_imported, duration(res, workImported)))
        // From 30 s up, duration rounds to at least one whole minute, so the auto note never reads
        // as under a minute.
        if (auto >= 30L) append(res.getString(R.string.cov_auto, duration(res, auto)))
    }
    // Merging descendants makes the row one focus stop. The swatch already clears its own
    // semantics, so only desc is read.
    Row(
        Modifier.fillMaxWidth().semantics(mergeDescendants = true) {},
        verticalAlignment = Alignment.CenterVertically,
    ) {
        ClassSwatch(kind)
        Text(desc, Modifier.padding(start = 10.dp), color = c.ink, style = Today.type.body.copy(fontSize = 14.sp, fontFeatureSettings = "tnum"))
    }
}

/**
 * Seconds are rounded to the nearest minute: 89 s gives 1 and 90 s gives 2. Only 1–29 s gets the
 * under-a-minute string, and 0 goes to minutesText as 0.
 */
private fun duration(res: Resources, seconds: Long) =
    if (seconds in 1..29) res.getString(R.string.lt1m) else minutesText(res, ((seconds + 30) / 60).toInt())

/**
 * One labelled [ShareBar] line: label, bar, and the value in text.
 */
@Composable
fun DayShareRow(
    label: String,
    shares: Shares,
    workImported: Long,
    restImported: Long,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    // An empty day shows a dash. In rest mode the value is the work share. Otherwise it is the
    // recorded share.
    val value = when {
        shares.seconds <= 0L -> "—"
        shares.restMode -> stringResource(R.string.rv_day_work, shares.percent(shares.work))
        else -> stringResource(R.string.cov_logged_pct, shares.percent(shares.recorded))
    }
    Row(
        modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = true) {}
            .padding(vertical = 5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, Modifier.widthIn(min = 78.dp), color = c.ink2, style = Today.type.meta)
        // The weight gives the bar whatever width is left between the minimum-width label and
        // value columns.
        ShareBar(shares, workImported, restImported, Modifier.weight(1f), height = 6.dp)
        Text(
            value,
            Modifier.widthIn(min = 72.dp).padding(start = 12.dp),
            color = c.ink,
            style = Today.type.meta.copy(fontFeatureSettings = "tnum", fontWeight = FontWeight.Medium),
        )
    }
}
