package live.today.app.ui.today

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.Live
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today

/** ~0.56 s. */
internal const val CELEBRATION_MS = 560

@Composable
private fun ExpandButton(onClick: () -> Unit) {
  // The 40 dp box gives a larger tap area than the 18 dp icon it centres.
  Box(
    modifier =
      Modifier.size(40.dp)
        .pressClick(stringResource(R.string.focus_enter), pressedScale = 0.92f, onClick = onClick),
    contentAlignment = Alignment.Center) {
      Icon(TodayIcon.Expand, tint = Today.colors.ink3, size = 18.dp)
    }
}

/** Opens the detail callback for a real task; rest timers, breaks and task-less entries stay inert. */
private fun Modifier.detailTap(live: Live, cb: LiveCallbacks, label: String, before: () -> Unit = {}): Modifier {
  // Returns the receiver unchanged when there is no detail callback or the entry is a rest timer,
  // a break or has an empty task id, so such rows get no click handling or button role.
  val open = cb.onDetail?.takeIf { !live.isRestTimer && !live.isBreak && live.taskId.isNotEmpty() } ?: return this
  // before() always runs ahead of open(live).
  return clickable(onClickLabel = label, role = Role.Button) { before(); open(live) }
}
