/*
 * Lazy-list item content that shows RunningCard for ui.live and picks its top padding from what
 * sits above it.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import live.today.app.data.NextStep
import live.today.app.data.Task

internal class RunningCardItem(
  private val runningNow: Boolean,
  private val next: NextStep?,
  private val offer: Int?,
  private val idle: Long?,
  private val ui: TodayUi,
  private val liveTask: Task?,
  private val cb: TodayCallbacks,
  private val hung: Int,
  private val fly: TitleFly?,
) :
  @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
    // The first matching case wins. For example, runningNow false, next null and offer 3 gives
    // 6.dp; running with an idle time gives 0.dp; running with no idle time gives 12.dp.
    val padTop = when {
      !runningNow && (next != null || offer != null) -> 6.dp
      idle != null -> 0.dp
      else -> 12.dp
    }
    // ui.live must be non-null here, because !! throws otherwise. Bottom padding is 6.dp only when
    // hung is 0.
    RunningCard(
      ui.live!!,
      liveTask,
      cb.live,
      Modifier.padding(top = padTop, bottom = if (hung == 0) 6.dp else 0.dp),
      fly,
    )
  }
}
