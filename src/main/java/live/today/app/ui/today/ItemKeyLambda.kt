/*
 * Turns an index into the key computed for that list element.
 */
package live.today.app.ui.today

internal class ItemKeyLambda(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int) = key(items[index])
}
