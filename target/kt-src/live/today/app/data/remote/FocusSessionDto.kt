package live.today.app.data.remote

import kotlinx.serialization.Serializable

// 专注会话的远端 DTO；id 与 taskId 必填，其余字段缺省时取下列默认值。
@Serializable
data class FocusSessionDto(
    val id: String,
    val taskId: String,
    val taskTitle: String = "",
    val mode: String = "stopwatch",
    val state: String = "running",
    val phase: String = "work",
    val phaseIndex: Int = 1,
    val plannedPomodoros: Int? = null,
    val completedPomodoros: Int = 0,
    val workSeconds: Int = 1500,
    val breakSeconds: Int = 300,
    val phaseElapsedSeconds: Int = 0,
    val phaseRemainingSeconds: Int? = null,
)
