package live.today.app.sync

import kotlinx.serialization.json.JsonObject

/** One server patch entry of a sync reply: a full row to put, or a key to delete, in table [t]. */
sealed interface PatchItem {
    val t: String

    data class Put(override val t: String, val row: JsonObject) : PatchItem
    data class Del(override val t: String, val key: String) : PatchItem
}
