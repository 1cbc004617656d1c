package live.today.app.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

/**
 * On dispose, saves pending title and note edits for mine[0]; an empty mine throws here.
 */
private class DetailDisposer(
    private val mine: Array<Task>,
    private val cb: DetailCallbacks,
    private val name: MutableState<String>,
    private val note: MutableState<String>,
    private val savedNote: MutableState<String>,
) : DisposableEffectResult {
    override fun dispose() {
        val task = mine[0]
        // Rename only when the title genuinely changed (never blank).
        if (detailSheetName(name).trim().isNotEmpty() &&
            detailSheetName(name).trim() != task.title
        ) {
            // The comparison uses the trimmed name, but the untrimmed name is passed on.
            cb.onRename(task, detailSheetName(name))
        }
        // Save the note only when it differs from the last saved one.
        if (detailSheetNote(note) != detailSheetSavedNote(savedNote)) {
            cb.onNote(task, detailSheetNote(note))
        }
    }
}
