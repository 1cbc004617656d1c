/*
 * Draws the element at an index of a mixed item list as a TaskBlock, with live state and
 * background taken from ui.
 */
package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

internal class TaskItemContent(
    private val items: List<Any?>,
    private val ui: TodayUi,
    private val actions: RowActions,
    private val nested: Set<Any?>,
    private val folded: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Throws ClassCastException unless the element at index is a Task.
        val task = items[index] as Task
        // Reading folded.value here recomposes this row whenever the fold state changes.
        TaskBlock(
            task = task,
            live = ui.live,
            isFolded = folded.value,
            estimated = true,
            actions = actions,
            nested = nested,
            background = ui.background,
        )
    }
}
