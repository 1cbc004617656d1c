/*
 * Draws the done-section line as a lazy list item: the number of finished tasks, whether the
 * section is open and a flash counter, with flipping sent to cb.onToggleDone.
 */
package live.today.app.ui.today

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import live.today.app.data.Task

internal class DoneLineContent(private val done: List<Task>, private val ui: TodayUi, private val cb: TodayCallbacks, private val doneFlashDelegate: MutableIntState) {

    @Composable
    operator fun invoke(scope: LazyItemScope) {
                                // Reading intValue here makes the line recompose whenever
                                // doneFlashDelegate changes.
                                DoneLine(count = done.size, expanded = ui.doneOpen, flash = doneFlashDelegate.intValue, onFlip = cb.onToggleDone)
    }
}
