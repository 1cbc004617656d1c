/*
 * Key function returning null for any item, whatever its argument is.
 */
package live.today.app.ui.repeats

internal object ItemsNullKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
