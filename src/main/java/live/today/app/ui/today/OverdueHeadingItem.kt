/*
 * Lazy-list item content that draws the overdue section heading, with a task count and a
 * move-all-to-today action.
 */
package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import live.today.app.R
import live.today.app.data.DayState
import live.today.app.data.Task
import live.today.app.ui.components.BoardHeading

internal class OverdueHeadingItem(
  private val overdue: List<Task>,
  private val cb: TodayCallbacks,
  private val day: DayState,
) :
  @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
      // The count in meta comes from the size of the overdue list, while the action passes
      // day.overdue to onMoveAllToday, so the two values come from different sources.
      BoardHeading(
        title = stringResource(R.string.overdue_title),
        meta = stringResource(R.string.n_items, overdue.size),
        actionLabel = stringResource(R.string.move_all_today),
      ) { cb.onMoveAllToday(day.overdue) }
  }
}
