package live.today.app.ui.today

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Turns a per-item content-type function into a per-index one by looking up items[index] and
 * passing that item through.
 */
class DayItemsContentType11<T>(private val contentType: Function1<T, Any?>, private val items: List<T>) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
