package live.today.app.ui.today

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import live.today.app.R
import live.today.app.ui.components.InkButton
import live.today.app.ui.components.LineButton
import live.today.app.ui.components.rememberNow
import live.today.app.ui.idleSinceText
import live.today.app.ui.mmss
import live.today.app.ui.theme.Today

@Composable
fun IdleCard(idleSinceMs: Long, modifier: Modifier = Modifier) {
    val c = Today.colors
    val now = rememberNow()
    val ctx = LocalContext.current
    val since = idleSinceText(ctx.resources, idleSinceMs, now)
    val ariaLabel = stringResource(R.string.idle_aria, since)
    // Merged semantics make a screen reader speak one label for the card instead of its three
    // texts.
    Column(
        modifier
            .fillMaxWidth()
            .background(c.surface)
            .border(1.dp, c.hair2)
            .semantics(mergeDescendants = true) { contentDescription = ariaLabel }
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp),
    ) {
        Text(
            stringResource(R.string.idle_title),
            style = Today.type.body.copy(fontSize = 14.sp),
            color = c.ink2,
        )
        // Whole seconds idle; integer division truncates, so 95_400 ms gives 95. A start time
        // later than now would go negative, so it is clamped to 0.
        Text(
            mmss(((now - idleSinceMs) / 1000L).toInt().coerceAtLeast(0)),
            style = Today.type.clock.copy(fontSize = 40.sp, lineHeight = 44.sp),
            color = c.ink2,
            maxLines = 1,
            softWrap = false,
            modifier = Modifier.padding(top = 6.dp),
        )
        Text(
            since,
            style = Today.type.meta,
            color = c.ink3,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
fun RestOfferLine(
    durationSec: Int,
    onStart: () -> Unit,
    onSkip: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = Today.colors
    // Rounds to the nearest minute but never below 1, so a short rest is not offered as zero
    // minutes: 90 s gives 2, 20 s gives 1, 0 gives 1.
    val mins = Math.max(1, Math.round(durationSec / 60f))
    // A polite live region announces the offer when it appears without interrupting current
    // speech.
    Row(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight gives the question the leftover width, so a long text is ellipsized rather than
        // squeezing the buttons.
        Text(
            stringResource(R.string.rest_offer_q, mins),
            style = Today.type.task,
            color = c.ink,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            modifier = Modifier.weight(1f),
        )
        InkButton(stringResource(R.string.rest_offer_yes), onClick = onStart, modifier = Modifier.padding(start = 8.dp))
        LineButton(stringResource(R.string.rest_offer_no), onClick = onSkip, modifier = Modifier.padding(start = 8.dp))
    }
}
