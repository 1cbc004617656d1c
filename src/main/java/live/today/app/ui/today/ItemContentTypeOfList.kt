/*
 * Applies contentType to the element at the given index of items.
 */
package live.today.app.ui.today

internal class ItemContentTypeOfList(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
