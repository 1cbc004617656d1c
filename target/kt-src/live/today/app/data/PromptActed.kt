package live.today.app.data

import java.time.LocalDate

/**
 * What acting on a prompt did; moved defaults to empty and weekStart to null.
 */
data class PromptActed(
    val result: String,
    val moved: List<String> = emptyList(),
    val weekStart: LocalDate? = null,
)
