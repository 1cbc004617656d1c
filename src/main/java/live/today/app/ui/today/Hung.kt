package live.today.app.ui.today

import live.today.app.data.Live
import live.today.app.data.Task

/** Something hung on the Now clock: a live run or a parked task. */
sealed interface Hung {
    /**
     * As data classes, variants compare equal when their wrapped values do.
     */
    data class Run(val live: Live) : Hung
    data class Park(val task: Task) : Hung
}
