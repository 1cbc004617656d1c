package live.today.app.ui.today

import java.time.LocalDate

/** Bundles the schedule mode, view and date into one triple. */
internal fun dayTriple(
    mode: SchedMode, view: SchedView, date: LocalDate,
): Triple<SchedMode, SchedView, LocalDate> = Triple(mode, view, date)
