/*
 * Builds one date's farm view from demo data and logged entries, optionally reckoning untimed time
 * as rest, and stamps it with the clock's time.
 */
package live.today.app.data.demo

import java.time.LocalDate

import live.today.app.data.FarmDay
import live.today.app.data.Stat
import live.today.app.data.UntimedAs

internal fun farmStat(
    state: DemoRepository.State,
    untimedAs: UntimedAs,
    date: LocalDate,
    repository: DemoRepository,
): Stat<FarmDay> {
    var day =
        DemoData.farm(
            date = date,
            today = repository.today,
            nowMinute = repository.nowMinute(),
            logged = state.logged,
        )
    // Stays null unless REST is chosen and the day has coverage, which leaves the day as built.
    val coverage =
        if (untimedAs == UntimedAs.REST) day.coverage?.let { it.restReckoned() } else null
    if (coverage != null) {
        // Cells the reckoning filled in automatically take the reckoned kind.
        val cells =
            day.cells.mapIndexed { index, cell ->
                val auto = coverage.cells.getOrNull(index)
                // Cells past the end of the reckoned list, and auto cells with no kind, keep the
                // original cell.
                if (auto != null && auto.auto) auto.kind ?: cell else cell
            }
        day = day.copy(cells = cells, coverage = coverage)
    }
    return Stat(day, repository.clock.now())
}
