package live.today.app.ui.more

import live.today.app.data.PairRequestInfo

/** The pairing dialog across steps: look up → ask decision → finish message. */
sealed interface PairStep {
    data object Looking : PairStep
    data object NotFound : PairStep
    /**
     * Ask keeps the code with its request info, and busy starts false.
     */
    data class Ask(
        val code: String,
        val info: PairRequestInfo,
        val busy: Boolean = false,
    ) : PairStep

    data class Done(val approved: Boolean, val name: String) : PairStep
    /** A failure, with its message. */
    data class Failed(val message: Int) : PairStep
}
