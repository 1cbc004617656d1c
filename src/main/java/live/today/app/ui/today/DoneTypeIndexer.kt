package live.today.app.ui.today

import live.today.app.data.Task

/** Maps a list index to the content type of the done task at that index. */
internal class DoneTypeIndexer(
    private val contentType: (Task) -> Any?,
    private val items: List<Task>,
) : (Int) -> Any? {
    /**
     * The index must be below items.size, as items() keeps it.
     */
    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
