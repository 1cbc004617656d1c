/*
 * Packs mode, view and anchor date into one Triple value.
 */
package live.today.app.ui.today

import java.time.LocalDate

class SpanTriple {
    fun create(mode: SchedMode, view: SchedView, anchor: LocalDate): Triple<SchedMode, SchedView, LocalDate> =
        Triple(mode, view, anchor)
}
