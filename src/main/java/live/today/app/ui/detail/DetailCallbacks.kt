package live.today.app.ui.detail

import java.time.LocalDate
import live.today.app.data.Task

/**
 * Bundle of the detail panel's callbacks.
 *
 * Every callback is optional: the defaults do nothing, and [onAddStep] reports success.
 */
data class DetailCallbacks(
    val onRename: (Task, String) -> Unit = { _, _ -> },
    val onDay: (Task, LocalDate?) -> Unit = { _, _ -> },
    val onTime: (Task, String?) -> Unit = { _, _ -> },
    val onRemind: (Task, Int?) -> Unit = { _, _ -> },
    val onRemindAt: (Task, Long?) -> Unit = { _, _ -> },
    val onNote: (Task, String) -> Unit = { _, _ -> },
    val onCategory: (Task, String) -> Unit = { _, _ -> },
    val onRepeat: (Task, List<Int>) -> Unit = { _, _ -> },
    val onPlan: (Task, Int) -> Unit = { _, _ -> },
    val onDuration: (Task, Int) -> Unit = { _, _ -> },
    val onRest: (Task, Boolean) -> Unit = { _, _ -> },
    val onAddStep: suspend (Task, String) -> Boolean = { _, _ -> true },
    val onDelete: (Task) -> Unit = {},
    val onRuleRemind: (Task, Int?) -> Unit = { _, _ -> },
    val onRuleRemindAt: (Task, Int) -> Unit = { _, _ -> },
    val onStopRepeat: (Task) -> Unit = {},
    val onOpenRule: (String) -> Unit = {},
)
