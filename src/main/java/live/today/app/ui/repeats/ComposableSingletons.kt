package live.today.app.ui.repeats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import live.today.app.ui.today.BottomRoom

/* The item lambda is a composable lambda the compiler memoizes on its own. */
@Suppress("FunctionName")
internal object ComposableSingletons {
    /**
     * Kept in an object so every caller shares this single lambda instance.
     */
    internal val `lambda-1`: @Composable (LazyItemScope.() -> Unit) = { BottomRoom() }
}
