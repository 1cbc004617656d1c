package live.today.app.prompts

/** The server's reply to a presence report: a card, or nothing. */
data class PresenceReply(val card: PromptCard?)
