/*
 * Passes t to onAdd, clears the text state only when onAdd returns true, then sets busy to false.
 */
package live.today.app.ui.detail

import androidx.compose.runtime.MutableState

internal suspend fun stepsSubmitJob(
    onAdd: suspend (String) -> Boolean,
    t: String,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    val added = onAdd(t)
    // A false result leaves the text as it was.
    if (added) text.value = ""
    busy.value = false
}
