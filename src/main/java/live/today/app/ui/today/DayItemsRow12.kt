/*
 * Renders one task row of the day list. The task is taken from items by index and drawn with
 * TaskBlock, using the live state and background from ui, the shared row actions and the
 * completed-key set nested.
 */
package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

/** Row content for the task at the given index of the day list. */
class DayItemsRow12(private val items: List<Task>, private val ui: TodayUi, private val actions: RowActions, private val nested: Set<String>, private val foldedDelegate: MutableState<Set<String>>) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                                val it: Task = items.get(index)
                                // Reading foldedDelegate.value during composition makes the row
                                // recompose when the folded set changes.
                                TaskBlock(task = it, live = ui.live, folded = foldedDelegate.value,
                                    openChild = true, actions = actions,
                                    completedKeys = nested,
                                    accent = ui.background)
                            }
}
