package live.today.app.ui.today

import live.today.app.data.Task

/** Content type of a done row: none, so all rows share one type. */
internal object DoneTypeNone : (Task) -> Any? {
    /**
     * A null type puts every done row in one group for composition reuse.
     */
    override fun invoke(task: Task): Any? {
        return null
    }
}
