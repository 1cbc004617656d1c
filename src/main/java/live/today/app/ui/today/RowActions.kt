package live.today.app.ui.today

import live.today.app.data.Task
import live.today.app.ui.components.SwipeGroup

/** Per-row interaction callbacks for task rows. */
data class RowActions(
    val onSquare: (Task) -> Unit = {},
    val onFold: (String) -> Unit = {},
    val onOpen: ((Task) -> Unit)? = null,
    val onPlan: ((Task) -> Unit)? = null,
    val onLongStart: ((Task) -> Unit)? = null,
    val onDelete: ((Task) -> Unit)? = null,
    val onComplete: ((Task) -> Unit)? = null,
    val swipe: SwipeGroup? = null,
    val flash: RowFlash? = null
)
