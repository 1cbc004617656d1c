/*
 * Renders the settings group of the More screen as rows stacked top to bottom, reading every value
 * from the MoreUi it is given and sending every user choice out through MoreCallbacks, so it keeps
 * no state of its own. Callers build it with state, colours and callbacks, then call the instance
 * as a composable. The appearance row always appears; the untimed, pill and server/sync rows
 * appear only when their ui fields allow.
 */
package live.today.app.ui.more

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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.UntimedAs
import live.today.app.data.local.ThemeChoice
import live.today.app.ui.components.Hairline
import live.today.app.ui.components.Segmented
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

/** Grouped settings: appearance, untimed rule, pill, server + sync. */
internal class MoreSettingsContent(
    private val ui: MoreUi,
    private val c: TodayColors,
    private val cb: MoreCallbacks
) {
    /**
     * Rows are emitted in a fixed order, and each optional row draws its own Hairline before it;
     * since the always-present appearance row comes first, a divider only ever sits between two
     * visible rows.
     */
    @Composable
    operator fun invoke() {
            // 外观
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 56.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                Arrangement.Start, Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.set_appearance),
                    Modifier.weight(1f), color = c.ink, style = Today.type.task
                )
                // The segment index and ThemeChoice are tied by ordinal in both directions, so the
                // three labels must stay in the same order as ThemeChoice.entries; tapping the
                // third segment passes index 2 and calls onTheme with ThemeChoice.entries[2].
                Segmented(
                    listOf(
                        stringResource(R.string.theme_system),
                        stringResource(R.string.theme_light),
                        stringResource(R.string.theme_dark)
                    ),
                    selected = ui.theme.ordinal,
                    label = stringResource(R.string.set_appearance)
                ) { cb.onTheme(ThemeChoice.entries[it]) }
            }

            // A null untimed value hides this whole row along with its divider.
            ui.untimed?.let { u ->
                Hairline(color = c.hair)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    Arrangement.Start, Alignment.CenterVertically
                ) {
                    Text(
                        stringResource(R.string.set_untimed),
                        Modifier.weight(1f), color = c.ink, style = Today.type.task
                    )
                    // Only REST maps to index 0, so any other UntimedAs value shows the second
                    // segment highlighted, and tapping the second segment always reports
                    // UNRECORDED.
                    Segmented(
                        listOf(
                            stringResource(R.string.untimed_rest),
                            stringResource(R.string.untimed_none)
                        ),
                        selected = if (u == UntimedAs.REST) 0 else 1,
                        label = stringResource(R.string.set_untimed)
                    ) {
                        cb.onUntimed(
                            if (it == 0) UntimedAs.REST else UntimedAs.UNRECORDED
                        )
                    }
                }
            }

            if (ui.showPill) {
                Hairline(color = c.hair)
                // Tapping the row goes straight to onOpenPillSettings with no local handling.
                NavRow(
                    stringResource(R.string.set_pill),
                    subtitle = stringResource(R.string.set_pill_hint),
                    onClick = cb.onOpenPillSettings
                )
            }

            // The block appears if either part has something to show, so a hidden server still
            // leaves room for a positive unsynced count, and a count of zero or below hides the
            // sync line.
            if (ui.showServer || ui.unsynced > 0) {
                Hairline(color = c.hair)
                Column(
                    Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    Arrangement.Center
                ) {
                    if (ui.showServer) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                stringResource(R.string.set_server),
                                Modifier.weight(1f), color = c.ink,
                                style = Today.type.task
                            )
                            // A null server falls back to the demo label; with both texts weighted
                            // 1f the label and value split the row width, and a long value is cut
                            // to one line with an ellipsis.
                            Text(
                                ui.server ?: stringResource(R.string.set_server_demo),
                                Modifier
                                    .padding(start = 12.dp)
                                    .weight(1f),
                                color = c.ink2,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                                style = Today.type.meta
                            )
                        }
                        Text(
                            stringResource(R.string.set_server_change),
                            Modifier.padding(top = 2.dp), color = c.ink3,
                            style = Today.type.meta
                        )
                    }
                    if (ui.unsynced > 0) {
                        // The unsynced count is passed as the format argument of sync_unsynced;
                        // the 4dp top gap applies only when server lines sit above, so on its own
                        // the text starts at the column top.
                        Text(
                            stringResource(R.string.sync_unsynced, ui.unsynced),
                            Modifier.padding(top = if (ui.showServer) 4.dp else 0.dp),
                            color = c.ink2, style = Today.type.meta
                        )
                    }
                }
            }
    }
}
