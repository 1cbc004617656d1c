/*
 * Scrolls the step field into view, tries focusing it, then repeats the scroll 400 ms later.
 */
package live.today.app.ui.detail

import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.delay

internal suspend fun jumpToStep(
    stepBring: BringIntoViewRequester,
    stepFocus: FocusRequester,
) {
    stepBring.bringIntoView()
    stepFocus.tryFocus()
    delay(400)
    stepBring.bringIntoView()
}
