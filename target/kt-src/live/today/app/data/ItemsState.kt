package live.today.app.data

/**
 * The current collection of tasks plus whether the first load has completed.
 * [loaded] lets empty states wait until the initial fetch has landed.
 */
data class ItemsState(val tasks: List<Task>, val loaded: Boolean = true)
