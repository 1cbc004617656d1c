package live.today.app.ui.today

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Turns a per-item key function into a per-index one: index picks the item, and its key is
 * returned.
 */
class DayItemsKey10<T>(private val key: Function1<T, Any>, private val items: List<T>) : Lambda<Any>(1), Function1<Int, Any> {

    override fun invoke(index: Int): Any = key.invoke(items[index])
}
