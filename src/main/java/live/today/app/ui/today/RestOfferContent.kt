/*
 * Shows the rest-offer line in the day list, offering a rest of offer seconds that the user can
 * accept or skip through the rest callbacks in cb.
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
 * offer is passed on unchanged as the duration in seconds, and next is only checked for null, to
 * choose the top padding.
 */
internal class RestOfferContent(private val offer: Int, private val cb: TodayCallbacks, private val runningNow: Boolean, private val next: NextStep?, private val `top`: Dp) {

    /**
     * For example, with top = 16.dp, runningNow true gives 0dp, and runningNow false with a
     * non-null next also gives 0dp; only runningNow false with next null gives 16dp.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope) {
                                            // The top gap applies only when nothing sits above
                                            // this line: no running task and no next hint.
                                            // Otherwise it sits flush at 0dp.
                                            RestOfferLine(durationSec = offer,
                                                onStart = cb.onAcceptRest,
                                                onSkip = cb.onSkipRest,
                                                modifier = Modifier.padding(
                                                    top = if (!runningNow && next == null)
                                                        top else 0.dp),
                                        )
    }
}
