package live.today.app.data

/**
 * The timer state: the **current front** work timer (at most one), the
 * **backgrounded** entries, and the **next** scheduled step. No timers → all empty/null.
 */
data class Timers(
    val front: Live? = null,
    val background: List<Live> = emptyList(),
    val next: NextStep? = null,
) {
    /** Everything elapsing right now — the front timer (if unpaused) plus backgrounded entries. */
    val running: List<Live> get() = listOfNotNull(front?.takeIf { !it.paused }) + background

    /** The live entry accumulating time against [taskId], if it's running. */
    fun runningFor(taskId: String): Live? = running.firstOrNull { it.taskId == taskId }
}
