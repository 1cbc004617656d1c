/*
 * Draws the repeat rule at an index as a RuleRow; expansion lives in a shared set of open ids, and
 * step toggles and stops go to the callbacks.
 */
package live.today.app.ui.repeats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import live.today.app.data.RepeatRule

internal class RepeatRowItem(
    private val items: List<Any?>,
    private val open: MutableState<Set<String>>,
    private val onToggle: Function2<RepeatRule, Int, Unit>,
    private val onStop: Function1<RepeatRule, Unit>,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Throws ClassCastException if the entry is not a RepeatRule.
        val r = items[index] as RepeatRule
        // `open` is read here (inside the item scope), so flipping it recomposes this row.
        val expanded = r.id in open.value && r.steps.isNotEmpty()
        RuleRow(
            rule = r,
            expanded = expanded,
            onHeadTap = { open.value = if (r.id in open.value) open.value - r.id else open.value + r.id },
            onStepToggle = { i -> onToggle(r, i) },
            onStop = { onStop(r) },
        )
    }
}
