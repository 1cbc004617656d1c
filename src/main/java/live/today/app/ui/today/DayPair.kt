package live.today.app.ui.today

import java.time.LocalDate

/**
 * Packs a day view with the date it is computed for.
 */
private fun dayPair(view: SchedView, date: LocalDate) = view to date
