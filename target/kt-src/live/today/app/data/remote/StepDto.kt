package live.today.app.data.remote

import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to these defaults; steps nests this same type, so a missing list means
 * no children.
 */
@Serializable
data class StepDto(
    val id: String,
    val parent_id: String? = null,
    val title: String,
    val status: String,
    val date: String? = null,
    val time: String? = null,
    val remind: Boolean = false,
    val category: String? = null,
    val flagged: Boolean = false,

    // Pomodoro
    val pomodoros: Int? = null,
    val seconds: Double = 0.0,
    val running: Boolean = false,
    val rest: Boolean = false,

    val steps: List<StepDto> = emptyList()   // ← 递归嵌套
)
