package live.today.app.sync

import kotlinx.serialization.json.JsonObject

/** Read access to local rows for optimistic computation. */
interface LocalView {
    fun get(t: String, key: String): JsonObject?
    fun allChildren(parentId: String): List<JsonObject>
    fun children(parentId: String): List<JsonObject>
    fun firstRow(t: String): JsonObject?
    fun maxDayRank(date: String, except: String?): Double
    fun flaggedIds(): List<String>
    /**
     * Null means no overlay is set; this is distinct from an empty object.
     */
    val overlay: JsonObject?
    val at: String
    val today: String
    val tz: String
    /** Device identity; empty unless an implementation provides one. */
    val deviceId: String get() = ""
}
