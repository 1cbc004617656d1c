package live.today.app.ui.detail

// A quick reminder choice: its label, an optional hint and whether it can be picked.
data class Quick(
    val remind: Remind,
    val label: String,
    val hint: String?,
    val enabled: Boolean,
)
