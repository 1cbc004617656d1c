package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Decoding fails without id, title, week_start and today; every other field falls back to its
 * default when absent.
 */
@Serializable
data class RepeatRuleDto(
    val id: String,
    val title: String,
    val recurrence: RecurrenceDto = RecurrenceDto(),
    val pomodoros: Int? = null,
    val week: Map<String, String> = emptyMap(),
    val week_start: String,
    val today: String,
    val steps: List<StepDto> = emptyList(),
    val scheduled_time: String? = null,
    val category: String? = null,
    // Reminder / rest flags
    val remind: Boolean = false,
    val remind_before: Int = 0,
    val remind_offset_min: Int? = null,
    val rest: Boolean = false,
)
