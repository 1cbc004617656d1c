package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Property names are the JSON keys as written, so they keep snake_case. Any key with a default may
 * be missing from the payload and decodes to that default.
 */
@Serializable
data class RowDto(
    val id: String,
    val title: String,
    val status: String,
    val parent_id: String? = null,
    val day: String? = null,
    val scheduled_date: String? = null,
    val due_date: String? = null,
    val scheduled_time: String? = null,
    val scheduled_duration_minutes: Int? = null,
    val pomodoros: Int? = null,
    val seconds: Double = 0.0,
    val pomos_done: Int = 0,
    val flagged: Boolean = false,
    val remind: Boolean = false,
    val remind_before: Int = 0,
    val remind_at: String? = null,
    val category: String? = null,
    val note: String? = null,
    val rest: Boolean = false,
    val repeat: RecurrenceDto? = null,
    val crumb: List<CrumbDto> = emptyList(),
    val steps: List<StepDto> = emptyList()
)
