/*
 * Renders the rule at a given index as a RuleRow and forwards its edit, delete, activation and
 * step actions to the shared callbacks. Expanded rules are held in openState as a set of rule ids,
 * and each toggle assigns a new set so the state's value really changes.
 */
package live.today.app.ui.repeats

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import live.today.app.data.RepeatRule
import live.today.app.ui.today.RowActions

private class RepeatItemContent(
    private val items: List<RepeatRule>,
    private val openState: MutableState<Set<String>>,
    private val callbacks: RepeatsCallbacks,
    private val stepActions: RowActions,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rule = items[index]
        // A rule without steps is drawn closed even while its id is still in the open set.
        RuleRow(
            rule = rule,
            isOpen = rule.id in openState.value && rule.steps.isNotEmpty(),
            onToggleOpen = {
                // Expand or collapse this rule's steps
                val open = openState.value
                openState.value = if (rule.id in open) open - rule.id else open + rule.id
            },
            step = { n -> callbacks.onStep(rule, n) },
            onEdit = { callbacks.onEdit(rule) },
            onDelete = { callbacks.onDelete(rule) },
            onToggleActive = { callbacks.onToggleActive(rule) },
            stepActions = stepActions,
        )
    }
}
