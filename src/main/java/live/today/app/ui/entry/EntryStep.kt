/*
 * Defines the entry screens as a closed set of steps, where the pairing and codes steps carry
 * their own data and the others carry none.
 */
package live.today.app.ui.entry

import live.today.app.data.Credentials
import live.today.app.data.PairStatus
import live.today.app.data.PairTicket

sealed interface EntryStep {
    data object Home : EntryStep
    data object Recover : EntryStep

    /**
     * The ticket may be null, and the status starts as pending unless another is given.
     */
    data class Pair(
        val ticket: PairTicket?,
        val status: PairStatus = PairStatus.PENDING,
    ) : EntryStep

    data class Codes(val codes: List<String>, val credentials: Credentials) : EntryStep
}
