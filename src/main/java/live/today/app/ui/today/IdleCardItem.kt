/*
 * Lazy-list item content that shows IdleCard for the idle-since time, given in milliseconds.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class IdleCardItem(
  private val idle: Long,
  private val showCard: Boolean,
) :
  @Composable (LazyItemScope) -> Unit {
  @Composable
  override operator fun invoke(scope: LazyItemScope) {
  // Top padding is always 12.dp. Bottom padding is 8.dp only when showCard is true, otherwise
  // 0.dp.
  IdleCard(
    idleSinceMs = idle,
    modifier = Modifier.padding(top = 12.dp, bottom = if (showCard) 8.dp else 0.dp)
    )
  }
}
