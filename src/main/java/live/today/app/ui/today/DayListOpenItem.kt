/*
 * Draws one open task as a TaskBlock, picked by index from the open list. LazyColumn calls invoke
 * with the item scope and the row's index, and the row shares the day's actions, nesting set and
 * folded state.
 */
package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

/** One row of the open tasks: the task's block. */
internal class DayListOpenItem(
    private val items: List<Task>,
    private val ui: TodayUi,
    private val actions: RowActions,
    private val nested: Set<String>,
    private val folded: MutableState<Set<String>>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index is in range because the item count LazyColumn uses is items.size.
        val t = items[index]
        // Reading folded.value here means a change to the folded set recomposes this row.
        TaskBlock(
            task = t,
            live = ui.live,
            folded = folded.value,
            inDone = false,
            a = actions,
            nested = nested,
            top = ui.background,
        )
    }
}
