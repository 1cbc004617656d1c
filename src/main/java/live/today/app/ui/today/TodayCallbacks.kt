package live.today.app.ui.today

import java.time.LocalDate
import live.today.app.data.NextStep
import live.today.app.data.Task

/**
 * Every event a Today row can raise, bundled so it can be handed down as
 * one value.
 */
data class TodayCallbacks(
    val onPrev: () -> Unit = {},
    val onNext: () -> Unit = {},
    val onToday: () -> Unit = {},
    val onSquare: (Task) -> Unit = {},
    val onMoveAllToday: (List<Task>) -> Unit = {},
    val onOpenUndated: (() -> Unit)? = null,
    val onView: (SchedView) -> Unit = {},
    val onGridView: (GridView) -> Unit = {},
    val onOpenDay: (LocalDate) -> Unit = {},
    val onAddAt: (LocalDate) -> Unit = {},
    val onOpen: ((Task) -> Unit)? = null,
    val onPlan: ((Task) -> Unit)? = null,
    /** The live-task callbacks. */
    val live: LiveCallbacks = LiveCallbacks(),
    /** Long-press start of a task. */
    val onLongStart: ((Task) -> Unit)? = null,
    /** Quick-start of a next step. */
    val onStartNext: (NextStep) -> Unit = {},
    /** Long-press start of a next step. */
    val onLongStartNext: ((NextStep) -> Unit)? = null,
    /** Deletes a task. */
    val onDelete: ((Task) -> Unit)? = null,
    /** Marks a task done. */
    val onComplete: ((Task) -> Unit)? = null,
    /** The parked dial's callbacks. */
    val parked: ParkedCallbacks = ParkedCallbacks(),
    /** Accepts the offered rest breaks. */
    val onAcceptRest: () -> Unit = {},
    /** Dismisses the rest offer. */
    val onSkipRest: () -> Unit = {},
    /** Flips the done toggle. */
    val onToggleDone: () -> Unit = {},
    /** Schedules a task on a day; the last argument may be null. */
    val onSchedule: (Task, LocalDate, String?) -> Unit = { _, _, _ -> },
    /** Resizes a task. */
    val onResize: (Task, Int) -> Unit = { _, _ -> },
    /** Creates a task at a grid slot; returns the new id or null. */
    val onQuickCreateAt: suspend (title: String, anchorDay: LocalDate, initialStart: String?, initialDuration: Int) -> String? =
        { _, _, _, _ -> null },
)
