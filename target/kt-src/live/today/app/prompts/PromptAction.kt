package live.today.app.prompts

/** One of a prompt card's actions.  `needs` names a field the tap must supply. */
data class PromptAction(val id: String, val label: String, val needs: String? = null) {
    /**
     * True for a "pick" action even when needs names no field.
     */
    val needsTask: Boolean get() = needs == "task_id" || id == "pick"
}
