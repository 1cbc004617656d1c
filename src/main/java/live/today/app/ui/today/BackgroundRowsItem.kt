/*
 * Renders the lives behind the current one as a lazy-list item. It hands its captured values, plus
 * the live and parked callback groups from TodayCallbacks, straight to BackgroundRows.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import live.today.app.data.Live
import live.today.app.data.Task

internal class BackgroundRowsItem(
  private val cb: TodayCallbacks,
  private val showCard: Boolean,
  private val top: Dp,
  private val behind: List<Live>,
  private val rowsOpen: MutableState<Boolean>,
  private val titles: TitleRects,
  private val parked: List<Task>,
) :
  @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
    // The open flag is read from rowsOpen and written back through onOpenChange, so the expanded
    // state is held outside this item. When showCard is true, the top padding is 0.dp and isFirst
    // is set; otherwise the given top is used.
    BackgroundRows(
    items = behind,
    cb = cb.live,
    open = rowsOpen.value,
    onOpenChange = { rowsOpen.value = it },
    modifier = Modifier.padding(top = if (showCard) 0.dp else top, bottom = 6.dp),
        isFirst = showCard,
        rects = titles,
        parked = parked,
        parkedCb = cb.parked,
  )
  }
}
