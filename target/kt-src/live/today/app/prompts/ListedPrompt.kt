package live.today.app.prompts

/** A prompt held back in a list rather than delivered. */
data class ListedPrompt(
    val card: PromptCard,
    val place: String?,
    /** Unix-ms, or null when unknown. */
    val atMs: Long?,
)
