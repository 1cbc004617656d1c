package live.today.app.sync

/**
 * Only id, atMs and text are required; the other fields default to null.
 */
data class ReminderAlarm(
    val id: String,
    val atMs: Long,
    val text: String,
    val title: String? = null,
    val detail: String? = null,
    val actions: String? = null,
    val taskId: String? = null,
    val kind: String? = null,
)
