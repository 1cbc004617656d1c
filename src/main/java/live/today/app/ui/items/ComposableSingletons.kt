package live.today.app.ui.items

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import live.today.app.ui.today.BottomRoom

/** Stateless composable lambdas hoisted out of ItemsScreen. */
internal object `ComposableSingletons$ItemsScreenKt` {
  /** Trailing list item that leaves room at the bottom. */
  internal val lambda_1: @Composable LazyItemScope.() -> Unit = { BottomRoom() }
}
