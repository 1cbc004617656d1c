/*
 * Holds a task, focus requester, time, zone, three callbacks and an index so that a function
 * object taking a Composer and an Int can stand in for a composable lambda.
 */
package live.today.app.ui.detail

import androidx.compose.runtime.Composer
import androidx.compose.ui.focus.FocusRequester
import java.time.ZoneId
import live.today.app.data.Task

// Captures the reminder state and forwards the composable call to reminderContent.
class DetailReminderContentLambda(
    val task: Task,
    val enabled: Boolean,
    val requester: FocusRequester,
    val time: Long,
    val zoneId: ZoneId,
    val onAction: () -> Unit,
    val onChange: (Any?) -> Unit,
    val onDone: () -> Unit,
    val index: Int
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, value: Int) {
        // The arguments are positional, so this order must match the reminderContent parameter
        // list, with the composer and the Int placed last.
        reminderContent(task, enabled, requester, time, zoneId, onAction, onChange, onDone, index, composer, value)
    }
}
