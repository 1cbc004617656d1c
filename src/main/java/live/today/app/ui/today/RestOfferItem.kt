/*
 * Draws the rest-offer row in the lazy list. invoke enters the LazyItemScope and shows
 * RestOfferLine with the offered seconds, passing accept and skip straight through to the shared
 * callbacks.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import live.today.app.data.NextStep

/**
 * offer holds the offered rest, in seconds. It is passed through unchanged.
 */
internal class RestOfferItem(
    private val offer: Int,
    private val callbacks: TodayCallbacks,
    private val runningNow: Boolean,
    private val next: NextStep?,
    private val top: Dp,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        scope.run {
            compose()
        }
    }

    @Composable
    private fun LazyItemScope.compose() {
        // The top gap applies only when nothing is running and there is no next-step hint. For
        // example, runningNow false with next null gives top, while either condition alone gives
        // 0.dp.
        RestOfferLine(
            durationSec = offer,
            onStart = callbacks.onAcceptRest,
            onSkip = callbacks.onSkipRest,
            modifier = Modifier.padding(top = if (runningNow || next != null) 0.dp else top),
        )
    }
}
