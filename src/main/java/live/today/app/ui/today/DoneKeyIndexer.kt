package live.today.app.ui.today

import live.today.app.data.Task

/** Maps a list index to the key of the done task at that index. */
internal class DoneKeyIndexer(
    private val key: (Task) -> Any,
    private val items: List<Task>,
) : (Int) -> Any {
    /**
     * The key must be unique across the whole list, or the LazyColumn throws.
     */
    override fun invoke(i: Int): Any {
        return key(items[i])
    }
}
