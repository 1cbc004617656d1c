/*
 * Key function that returns null for every item.
 */
package live.today.app.ui.today

internal object NoItemKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
