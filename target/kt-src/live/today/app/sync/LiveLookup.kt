package live.today.app.sync

import kotlinx.serialization.json.JsonObject

/** Live-record lookups used during sync. */
interface LiveLookup {
    fun task(id: String): JsonObject?
    fun session(id: String): JsonObject?
    fun crumb(id: String?): List<String>
    fun children(parentId: String): List<JsonObject>
    fun closedSeconds(taskId: String): Long
    /** Time of the break tap for [sessionId]; null when unknown. */
    fun restTappedAt(sessionId: String): String? = null
}
