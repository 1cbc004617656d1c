package live.today.app.ui.detail

import androidx.compose.runtime.MutableState

private suspend fun addStep(
    onAdd: suspend (String) -> Boolean,
    t: String,
    text: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    // Clear the input only when the step was added.
    if (onAdd(t)) setStepText(text, "")
    // Busy is cleared once onAdd returns, whether the add succeeded or not.
    setStepBusy(busy, false)
}
