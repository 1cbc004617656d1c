/*
 * Holds a row's horizontal offset x as Compose state. dragTo pins it, and settle animates it in
 * the given scope. Both first cancel the running job, so only one animation writes x at a time.
 * released is an observable counter, and coords supplies the row's window bounds.
 */
package live.today.app.ui.components

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SwipeOffset(private val scope: CoroutineScope) {
    var x by mutableFloatStateOf(0f)
        private set

    private var job: Job? = null

    var dragging = false

    var width = 0f

    var released by mutableIntStateOf(0)

    /** Pins [x] to [v] at once, cancelling any running settle animation. */
    fun dragTo(v: Float) {
        job?.cancel()
        x = v
    }

    /** Animate to [to] (200 ms ease-out), or pin instantly when [animated] is false. */
    fun settle(to: Float, animated: Boolean) {
        job?.cancel()
        // Launching no animation when already at the target leaves job cancelled and idle.
        if (!animated || x == to) {
            x = to
            return
        }
        job = scope.launch {
            animate(x, to, animationSpec = tween(200, easing = EaseOut)) { value, _ -> x = value }
        }
    }

    var coords: LayoutCoordinates? = null

    /**
     * Null once the layout is detached, so stale coordinates yield no bounds.
     */
    fun bounds(): Rect? = coords?.takeIf { it.isAttached }?.boundsInWindow()
}
