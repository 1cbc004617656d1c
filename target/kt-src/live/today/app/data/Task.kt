package live.today.app.data

import java.time.LocalDate

/** One node in a task's tree — the root plus every nested step, arbitrarily deep. */
data class Task(
    val id: String,
    val title: String,
    val status: TaskStatus,
    val parentId: String? = null,                    // null = root
    val day: LocalDate? = null,
    val time: String? = null,
    val scheduledDurationMinutes: Int? = null,
    val pomodoros: Int? = null,                      // estimate | null = untracked
    val pomosDone: Int = 0,
    val seconds: Long = 0,                           // tracked focus time
    val steps: List<Task> = emptyList(),
    /** Ancestor titles, used for breadcrumb labels. */
    val crumb: List<String> = emptyList(),
    val flagged: Boolean = false,
    val remind: Boolean = false,
    val remindBefore: Int = 0,                       // lead minutes when remind=true
    val remindAt: Long? = null,
    val note: String = "",
    val noteKnown: Boolean = true,
    val repeat: List<Int> = emptyList(),
    val category: String? = null,
    val rest: Boolean = false,
    val restInherited: Boolean = false,
    val seriesId: String? = null,
    val inRule: Boolean = false,
    val remindOffsetMin: Int? = null,
) {
    /** A rule is a root task that carries the rule flag. */
    val isRule: Boolean get() = inRule && parentId == null

    /** True when the task is rest, either explicitly or inherited. */
    val countsAsRest: Boolean get() = rest || restInherited
    val isLeaf: Boolean get() = steps.isEmpty()
    val isDone: Boolean get() = status == TaskStatus.DONE
    /** (done, total) = leaf completion. */
    fun progress(): Pair<Int, Int> { val l = leaves(); return l.count { it.isDone } to l.size }
    /**
     * A task with no steps is its own single leaf, so progress() on it is (1, 1) or (0, 1). A
     * parent's own status never counts, only its leaves' statuses.
     */
    fun leaves(): List<Task> = if (isLeaf) listOf(this) else steps.flatMap { it.leaves() }
    /**
     * Matches this task's own id as well as any descendant's.
     */
    fun contains(id: String): Boolean = this.id == id || steps.any { it.contains(id) }
    /**
     * Searches depth-first, checking this node before its steps in order, and returns the first
     * match, or null when no node has the id.
     */
    fun find(id: String): Task? = if (this.id == id) this else steps.firstNotNullOfOrNull { it.find(id) }
}
