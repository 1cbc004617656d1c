package live.today.app.ui.detail

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import live.today.app.data.Task

/**
 * On dispose, saves pending title and note edits for mine[0]; an empty mine throws here.
 */
internal class DetailDisposer(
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

/** The typed title, the typed note and the note last saved, as the sheet holds them. */
private fun detailSheetName(name: MutableState<String>): String = name.value
private fun detailSheetNote(note: MutableState<String>): String = note.value
private fun detailSheetSavedNote(savedNote: MutableState<String>): String = savedNote.value
