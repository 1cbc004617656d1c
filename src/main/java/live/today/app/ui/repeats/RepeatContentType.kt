/*
 * Turns a rule-based content-type function into an index-based one by reading the rule at that
 * index.
 */
package live.today.app.ui.repeats

import live.today.app.data.RepeatRule

private class RepeatContentType(
    private val contentType: (RepeatRule) -> Any?,
    private val items: List<RepeatRule>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
