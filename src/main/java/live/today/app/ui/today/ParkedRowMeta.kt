/*
 * Renders a parked task's crumb path on one line in ink3 with meta type. The crumbs are joined and
 * end with a trailing "›", and the text ellipsizes when it overflows.
 */
package live.today.app.ui.today

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import live.today.app.data.Task
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

internal class ParkedRowMeta(
    private val task: Task,
    private val c: TodayColors,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = task.crumb.joinToString(" \u203a ") + " \u203a",
            color = c.ink3,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Today.type.meta,
        )
    }
}
