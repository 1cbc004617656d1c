/*
 * Shows the next-step hint in the day list and connects its tap and long-press starts to the
 * callbacks in cb. The hint's top gap depends on whether a task is running.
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
 * next is captured once per instance, so both handlers start the same step that the hint displays.
 */
internal class NextHintContent(private val next: NextStep, private val cb: TodayCallbacks, private val runningNow: Boolean, private val `top`: Dp, private val ui: TodayUi) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
                                            // onClose is null when cb has no long-start handler,
                                            // or when ui.live reports an auto run or a rest timer;
                                            // otherwise it calls that handler with next. When
                                            // ui.live is null, both checks are false and the
                                            // handler is offered. The top padding is 0dp while a
                                            // task is running, and top otherwise: for example,
                                            // with top = 12.dp and runningNow false, the hint gets
                                            // 12dp.
                                            NextHint(step = next,
                                                onStart = {
                                                    cb.onStartNext(next)
                                                },
                                                // No long-press start while an auto run or a rest timer is live
                                                onClose = cb.onLongStartNext?.let { onLongStartNext ->
                                                    if (ui.live?.auto == true || ui.live?.isRestTimer == true) null else {
                                                    { onLongStartNext.invoke(next) }
                                                    }
                                                },
                                                modifier = Modifier.padding(
                                                    top = if (runningNow) 0.dp else top),
                                        )
    }
}
