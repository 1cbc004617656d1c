package live.today.app.ui.farm

/** What a gap is filled with: rest, a few words said about it, or a task. */
sealed interface Fill {
    data object Rest : Fill

    /** Words typed for the gap; they become the entry's label. */
    data class Said(val text: String) : Fill

    /** Time credited to the task [id]. */
    data class OnTask(val id: String, val title: String) : Fill
}
