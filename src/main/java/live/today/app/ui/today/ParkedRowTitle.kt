/*
 * Renders a parked task's title on one line in step type. It uses ink2, dimmer than a live title's
 * ink, and reports no bounds.
 */
package live.today.app.ui.today

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextOverflow
import live.today.app.data.Task
import live.today.app.ui.theme.Today
import live.today.app.ui.theme.TodayColors

internal class ParkedRowTitle(
    private val task: Task,
    private val c: TodayColors,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = task.title,
            color = c.ink2,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
            style = Today.type.step,
        )
    }
}
