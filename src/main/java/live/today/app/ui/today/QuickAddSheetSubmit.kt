package live.today.app.ui.today

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.focus.FocusRequester
import java.time.LocalDate

/**
 * Stage 0 adds standalone tasks, stage 1 creates a parent and stage 2 adds sub-steps under it. A
 * null id means creation failed, so the text is kept for a retry.
 */
private suspend fun submitQuickAdd(
    stage: Int,
    create: suspend (title: String, deferUntil: LocalDate?, parentId: String?) -> String?,
    title: String,
    steps: SnapshotStateList<String>,
    added: SnapshotStateList<Pair<String, LocalDate>>,
    focus: FocusRequester,
    parent: MutableState<Pair<String, String>?>,
    stepDay: MutableState<LocalDate?>,
    text: MutableState<String>,
    whenDay: MutableState<LocalDate>,
    parentDay: MutableState<LocalDate>,
    busy: MutableState<Boolean>,
) {
    val row = parent.value
    if (stage == 2 && row != null) {
        // Sub-steps are created under the parent's id with their own day.
        if (create(title, stepDay.value, row.first) != null) {
            steps.add(title)
            text.value = ""
        }
    } else {
        val id = create(title, whenDay.value, null)
        if (id != null && stage == 1) {
            // The new task becomes the parent for the following sub-steps.
            parent.value = id to title
            parentDay.value = whenDay.value; stepDay.value = null; text.value = ""
        }
        if (id != null && stage == 0) {
            added.add(title to whenDay.value); text.value = ""
        }
    }
    // Cleared on success and failure alike, so a failed create never leaves the sheet busy.
    busy.value = false
    // Return focus to the input once it is no longer busy.
    focus.requestFocus()
}
