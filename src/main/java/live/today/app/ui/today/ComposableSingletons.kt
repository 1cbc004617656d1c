package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Lambdas here are built once and shared by every use.
 */
object ComposableSingletons {
  // Content of the list's trailing item.
  internal val lambda1: @Composable (LazyItemScope) -> Unit = { _: LazyItemScope ->
    BottomRoom()
  }
}
