package live.today.app.ui.today

import live.today.app.data.Task

/** Content type of an overdue row: none, so all rows share one type. */
internal object OverdueTypeNone : (Task) -> Any? {
    /**
     * A null type puts every overdue row in one group for composition reuse.
     */
    override fun invoke(task: Task): Any? {
        return null
    }
}
