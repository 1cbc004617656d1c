package live.today.app.ui.today

import java.time.LocalDate

/** Bundles the schedule mode, grid view and date into one triple. */
internal fun gridSpanTriple(
    mode: SchedMode, view: GridView, date: LocalDate,
): Triple<SchedMode, GridView, LocalDate> = Triple(mode, view, date)
