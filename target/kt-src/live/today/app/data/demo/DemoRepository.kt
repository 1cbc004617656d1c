package live.today.app.data.demo

import live.today.app.data.CoverageCell
import live.today.app.data.DayCoverage
import live.today.app.data.FarmCell
import live.today.app.data.Shares
import live.today.app.data.Task

/**
 * Folds unrecorded into rest and restAuto: rest 2, restAuto 1, unrecorded 3 become 5, 4, 0.
 */
fun Shares.restReckoned(): Shares =
    copy(rest = rest + unrecorded, unrecorded = 0, restAuto = restAuto + unrecorded, reckoned = true)

fun DayCoverage.restReckoned(): DayCoverage = copy(
    shares = shares.restReckoned(),
    cells = cells.map { c -> if (c.kind != FarmCell.NONE) c
        else CoverageCell(FarmCell.REST, countsAsDone = false, imported = true) },
    unrecorded = emptyList())

fun List<Task>.findTask(id: String): Task? = firstNotNullOfOrNull { it.find(id) }

fun List<Task>.mapTree(id: String, f: (Task) -> Task): List<Task> = map {
    // Branches that don't contain id are reused as they are; only the path down to id is copied.
    if (it.id == id) f(it) else if (!it.contains(id)) it else it.copy(steps = it.steps.mapTree(id, f))
}

fun Task.findParentOf(id: String): Task? {
    if (steps.any { it.id == id }) return this
    for (s in steps) {
        val r = s.findParentOf(id)
        if (r != null) return r
    }
    return null
}
