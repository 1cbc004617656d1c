package live.today.app.ui.today

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * A single shared one-argument function that ignores its argument and always returns null.
 */
object DayItemsNull1 : Lambda<Void?>(1), Function1<Any?, Void?> {

    override fun invoke(item: Any?): Void? = null
}
