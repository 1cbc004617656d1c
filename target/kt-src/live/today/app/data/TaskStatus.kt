package live.today.app.data

/** A task's lifecycle state. */
enum class TaskStatus { INBOX, PENDING, IN_PROGRESS, DONE, DROPPED }
