package live.today.app.ui.repeats

import live.today.app.data.RepeatRule
import live.today.app.data.Task

/**
 * The repeats screen's callbacks grouped into a single parameter. Every field
 * has a no-op default; [onAdd] is suspend and reports success.
 */
data class RepeatsCallbacks(
    val onToggle: (RepeatRule, Int) -> Unit = { _, _ -> },
    val onStop: (RepeatRule) -> Unit = {},
    val onAdd: suspend (String) -> Boolean = { true },
    val onOpen: (Task) -> Unit = {},
    val onPlan: (Task) -> Unit = {},
    val onDeleteStep: (Task) -> Unit = {},
)
