/*
 * Lazy-list item content for a full-width row that shows the day's undated count. The row is
 * tappable, with a trailing arrow, only when onOpenUndated is set.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import live.today.app.R
import live.today.app.data.DayState
import live.today.app.ui.components.Icon
import live.today.app.ui.components.TodayIcon
import live.today.app.ui.components.pressClick
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

internal class UndatedRowItem(
  private val cb: TodayCallbacks,
  private val day: DayState,
  private val c: TodayColors,
) :
  @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
    // Reading the callback once into a local lets the same value decide both the click modifier
    // and the arrow below.
    val open = cb.onOpenUndated
    // The 14.dp top padding sits outside heightIn and pressClick, so the 44.dp minimum and the
    // press area start below it. The 2.dp horizontal padding comes after pressClick, so it falls
    // inside the press area.
    Row(
    Modifier
          .fillMaxWidth()
      .padding(top = 14.dp)
      .heightIn(min = 44.dp)
      .then(if (open != null) Modifier.pressClick(onClick = open) else Modifier)
      .padding(horizontal = 2.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) lets the text take the remaining width, which pushes the arrow to the end.
    Text(
      stringResource(R.string.undated_line, day.undatedCount),
      modifier = Modifier.weight(1f),
      color = c.ink2, style = Today.type.body,
    )
    if (open != null) Icon(TodayIcon.Right, tint = c.ink3, size = 14.dp)
  }
  }
}
