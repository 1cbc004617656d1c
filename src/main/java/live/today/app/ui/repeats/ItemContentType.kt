/*
 * Maps a list index to the content type of that item.
 */
package live.today.app.ui.repeats

internal class ItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
