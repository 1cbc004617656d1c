/*
 * Adapts a TodayViewModel to a date callback that forwards each date to openDay.
 */
package live.today.app.ui

import java.time.LocalDate

import live.today.app.ui.today.TodayViewModel

private class OpenDayReference(private val viewModel: TodayViewModel) : (
    LocalDate,
) -> Unit {
    override fun invoke(date: LocalDate) = viewModel.openDay(date)
}
