package live.today.app.sync

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/**
 * A generic sync row op (PUSH side): table `t`, row `key`, and for put/patch
 * the row or patch as a JSON object.
 */
sealed interface RowOp {
    val t: String
    val key: String

    data class Put(override val t: String, override val key: String, val row: JsonObject) : RowOp
    data class Patch(override val t: String, override val key: String, val patch: JsonObject) : RowOp
    data class Del(override val t: String, override val key: String) : RowOp

    /**
     * Field names here must match the ones parse reads back, so a list survives a round trip.
     */
    fun toJson(): JsonObject = when (this) {
        is Put -> obj("t" to t, "op" to "put", "key" to key, "row" to row)
        is Patch -> obj("t" to t, "op" to "patch", "key" to key, "patch" to patch)
        is Del -> obj("t" to t, "op" to "del", "key" to key)
    }

    companion object {
        /**
         * A missing t throws. A missing key becomes an empty string, and a missing row or patch
         * becomes an empty object.
         */
        fun parse(o: JsonObject): RowOp {
            val t = o.str("t") ?: error("row op without t")
            val key = o.str("key") ?: ""
            return when (o.str("op")) {
                "put" -> Put(t, key, o["row"].obj() ?: JsonObject(emptyMap()))
                "patch" -> Patch(t, key, o["patch"].obj() ?: JsonObject(emptyMap()))
                else -> Del(t, key) // "del" and anything unknown → del
            }
        }

        fun listToJson(ops: List<RowOp>): String = JsonArray(ops.map { it.toJson() }).toString()
        fun listFromJson(s: String?): List<RowOp> {
            // Null or blank input gives an empty list instead of a parse error. Other text that is
            // not a JSON array still throws.
            if (s.isNullOrBlank()) return emptyList()
            return syncJson.parseToJsonElement(s).jsonArray.map { parse(it.jsonObject) }
        }
    }
}
