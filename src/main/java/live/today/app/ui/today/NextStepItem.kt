/*
 * Draws the next-step hint as one lazy-list row. invoke enters the LazyItemScope and shows
 * NextHint, where starting calls callbacks.onStartNext with the step. The close action goes to
 * onLongStartNext, but only when live mode is neither automatic nor running a rest timer. The top
 * gap is removed while something is already running.
 */
package live.today.app.ui.today

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import live.today.app.data.NextStep

internal class NextStepItem(
    private val next: NextStep,
    private val callbacks: TodayCallbacks,
    private val runningNow: Boolean,
    private val top: Dp,
    private val ui: TodayUi,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        scope.run {
            compose()
        }
    }

    @Composable
    private fun LazyItemScope.compose() {
        val hint = next
        // Remembered per callbacks and step, so the lambda keeps its identity across
        // recompositions.
        val onAuto = remember(callbacks, hint) { { callbacks.onStartNext(hint) } }
        // Тихий старт недоступен, пока живой режим включён автоматически
        // или идёт таймер отдыха.
        val liveSettled = ui.live?.auto == true || ui.live?.isRestTimer == true
        val onLongStart = if (liveSettled) null else callbacks.onLongStartNext
        // Null when liveSettled is true, so NextHint then gets no close action; otherwise it wraps
        // the callback with this step.
        val onAutoSilent = onLongStart?.let { remember(it, hint) { { it(hint) } } }
        NextHint(
            step = hint,
            onStart = onAuto,
            onClose = onAutoSilent,
            modifier = Modifier.padding(top = if (runningNow) 0.dp else top),
        )
    }
}
