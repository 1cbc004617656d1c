/*
 * Bundles every argument of a running card so the card can be invoked as a plain (Composer, Int)
 * function. Invoking it forwards all captured values, including both changed flags unchanged, in a
 * fixed order to runningCardLambda, together with the composer and the Int it receives.
 */
package live.today.app.ui.today

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import live.today.app.data.Live
import live.today.app.data.Task

// Calls back into the running card with its captured arguments and the given composer.
class RunningCardRestart(
    val items: List<Live>,
    val liveCallbacks: LiveCallbacks,
    val expanded: Boolean,
    val onTitleBounds: ((Rect) -> Unit)?,
    val modifier: Modifier,
    val compact: Boolean,
    val rects: TitleRects,
    val parked: List<Task>,
    val parkedCallbacks: ParkedCallbacks,
    val changed: Int,
    val changed1: Int,
): (Composer, Int) -> Unit {
    override fun invoke(composer: Composer, force: Int) =
        runningCardLambda(items, liveCallbacks, expanded, onTitleBounds, modifier, compact, rects, parked, parkedCallbacks, changed, changed1, composer, force)
}
