package live.today.app.ui.today

import java.time.LocalDate

/**
 * Moves each task back to its earlier day, with one repository call per date.
 */
private suspend fun TodayViewModel.moveAllToday(before: List<Pair<String, LocalDate?>>) {
    // Three tasks over two dates make two calls; null dates group too.
    before.groupBy({ it.second }, { it.first }).forEach { (date, ids) ->
        repo.moveToDay(ids, date)
    }
}
