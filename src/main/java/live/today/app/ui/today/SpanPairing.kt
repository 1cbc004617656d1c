/*
 * Wraps a view and date into the Pair the flat mappers take.
 */
package live.today.app.ui.today

import java.time.LocalDate

class SpanPairing {
    suspend operator fun invoke(view: SchedView, date: LocalDate) =
        view to date
}
