package live.today.app.prompts

/** What the server answered to a claim. */
sealed interface Claim {
    /** The card to show. */
    data class Show(val card: PromptCard) : Claim
    /** Put nothing up; `retryAtMs` says when to try again, if known. */
    data class Hide(val reason: String, val retryAtMs: Long?) : Claim
    /** The claim could not be made. */
    data object Failed : Claim
}
