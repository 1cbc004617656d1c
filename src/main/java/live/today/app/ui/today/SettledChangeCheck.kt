/*
 * Reports whether timers differ, by equality, from the captured value.
 */
package live.today.app.ui.today

import live.today.app.data.Timers

class SettledChangeCheck(private val before: Timers) {
    suspend operator fun invoke(timers: Timers): Boolean =
        timers != before
}
