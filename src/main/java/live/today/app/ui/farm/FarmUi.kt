package live.today.app.ui.farm

import java.time.LocalDate
import live.today.app.data.FarmDay
import live.today.app.data.Stat

/** The farm page: the day shown, today, that day's load and whether tasks sort by time. */
data class FarmUi(
    val date: LocalDate,
    val today: LocalDate,
    val stat: Stat<FarmDay>,
    val byTime: Boolean = true,
)
