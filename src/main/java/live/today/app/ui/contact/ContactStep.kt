package live.today.app.ui.contact

import live.today.app.data.ContactKind

/** State of the inline bind flow. */
sealed interface ContactStep {
    /**
     * Default step, where no address or code is being entered.
     */
    data object Idle : ContactStep

    /** Entering the address for [kind]. */
    data class Address(val kind: ContactKind, val text: String = "") : ContactStep

    /** Entering the code for [address]. */
    data class Code(val kind: ContactKind, val address: String, val text: String = "") : ContactStep
}
