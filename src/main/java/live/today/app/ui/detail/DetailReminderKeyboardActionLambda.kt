/*
 * Bundles a zone, a time, a value callback and three mutable states into a function object that
 * can be used wherever a KeyboardActionScope handler is expected.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.MutableState
import java.time.ZoneId

// Captures the reminder input state and forwards keyboard actions to onReminderKeyboardAction.
class DetailReminderKeyboardActionLambda(
    val zoneId: ZoneId,
    val time: Long,
    val onValue: (Any?) -> Unit,
    val dateState: MutableState<Any?>,
    val timeState: MutableState<Any?>,
    val flagState: MutableState<Any?>
) : Function1<KeyboardActionScope, Unit> {

    override fun invoke(scope: KeyboardActionScope) {
        // The state holders themselves are passed rather than their values, so the handler works
        // with their contents as they stand when the action fires.
        onReminderKeyboardAction(zoneId, time, onValue, dateState, timeState, flagState, scope)
    }
}
